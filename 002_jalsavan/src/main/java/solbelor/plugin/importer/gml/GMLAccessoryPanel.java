package solbelor.plugin.importer.gml;

import solbelor.i18n.CustomClassLoader;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * Options of the gml import shown beside the file chooser: validation, the data schema (model) to
 * read with, learning the schema from the files, where a learned schema is saved and the
 * appearance map. Schemas are the xml files in config/schema of the home directory.
 */
public class GMLAccessoryPanel extends JPanel {

	private static final long serialVersionUID = -3160213716450857624L;
	private static final Logger log = Logger.getLogger(GMLAccessoryPanel.class.getPackage().getName());
	private static final String RessourceLocation = "config.i18n.GMLAccessoryPanel.labels";

	private File home;
	private String defaultAppearanceModel = "";
	private JCheckBox validation;
	private JRadioButton automaticModelDetection;
	private JRadioButton model;
	private JComboBox<String> modelBox;
	private JCheckBox learn;
	private JCheckBox learnAndSave;
	private JComboBox<String> saveModelBox;
	private JTextField appearanceModel;
	private TitledBorder optionsBorder;
	private TitledBorder saveModelBorder;
	private TitledBorder appearanceBorder;

	public GMLAccessoryPanel(JFileChooser chooser) {
		super(new GridLayout(0, 1));
		validation = new JCheckBox("validation");
		automaticModelDetection = new JRadioButton("automatic model detection", true);
		model = new JRadioButton("model");
		modelBox = new JComboBox<String>();
		learn = new JCheckBox("learn");
		learnAndSave = new JCheckBox("learn and save");
		// editable, so a new schema file can be named
		saveModelBox = new JComboBox<String>();
		saveModelBox.setEditable(true);
		appearanceModel = new JTextField(15);
		optionsBorder = new TitledBorder("gml import");
		saveModelBorder = new TitledBorder("save model");
		appearanceBorder = new TitledBorder("appearance model");
		ButtonGroup modelGroup = new ButtonGroup();
		modelGroup.add(automaticModelDetection);
		modelGroup.add(model);
		ActionListener enabling = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateEnabling();
			}
		};
		automaticModelDetection.addActionListener(enabling);
		model.addActionListener(enabling);
		learn.addActionListener(enabling);
		learnAndSave.addActionListener(enabling);
		saveModelBox.setBorder(saveModelBorder);
		appearanceModel.setBorder(appearanceBorder);
		setBorder(optionsBorder);
		add(validation);
		add(automaticModelDetection);
		add(model);
		add(modelBox);
		add(learn);
		add(learnAndSave);
		add(saveModelBox);
		add(appearanceModel);
		updateEnabling();
		reapply(chooser);
	}

	/**
	 * Attaches this panel again to the chooser, which drops its accessory after each import.
	 */
	public void reapply(JFileChooser chooser) {
		chooser.setAccessory(this);
	}

	/**
	 * Lists the schemas of home/config/schema; a schema chosen before stays chosen if it is still
	 * there. The appearance model is home/config/appearance.xml unless another one is given.
	 */
	public void setHomeDirectory(File home) {
		this.home = home;
		Object chosen = modelBox.getSelectedItem();
		Object save = saveModelBox.getSelectedItem();
		modelBox.removeAllItems();
		saveModelBox.removeAllItems();
		String[] schemas = getSchemaDirectory().list();
		if (schemas != null) {
			Arrays.sort(schemas);
			for (String schema : schemas) {
				if (schema.toLowerCase().endsWith(".xml")) {
					modelBox.addItem(schema);
					saveModelBox.addItem(schema);
				}
			}
		}
		if (chosen != null)
			modelBox.setSelectedItem(chosen);
		if (save != null)
			saveModelBox.setSelectedItem(save);
		String appearance = appearanceModel.getText().trim();
		if (appearance.length() == 0 || appearance.equals(defaultAppearanceModel))
			appearanceModel.setText(defaultAppearanceModel = new File(new File(home, "config"), "appearance.xml").getPath());
	}

	private File getSchemaDirectory() {
		return new File(new File(home, "config"), "schema");
	}

	private void updateEnabling() {
		modelBox.setEnabled(model.isSelected());
		learnAndSave.setEnabled(learn.isSelected());
		saveModelBox.setEnabled(learn.isSelected() && learnAndSave.isSelected());
	}

	public boolean isVaildationSelected() {
		return validation.isSelected();
	}

	public boolean isAutomaticModelDetectionSelected() {
		return automaticModelDetection.isSelected();
	}

	/**
	 * @return true if the schema is to be learned from the files (kept beside each file as .xsa)
	 */
	public boolean isLearnSelected() {
		return learn.isSelected();
	}

	/**
	 * @return true if the learned schema is to be saved as the save model
	 */
	public boolean isLearnAndSaveSelected() {
		return learn.isSelected() && learnAndSave.isSelected();
	}

	/**
	 * @return the path of the chosen schema, or null if there is none to choose
	 */
	public String getGmlModel() {
		Object chosen = modelBox.getSelectedItem();
		if (chosen == null)
			return null;
		return new File(getSchemaDirectory(), chosen.toString()).getPath();
	}

	/**
	 * A name without a directory is taken from config/schema.
	 */
	public String getGmlSaveModel() {
		// the editor holds a typed name before it is committed
		Object chosen = saveModelBox.getEditor().getItem();
		File save = new File(chosen == null ? "" : chosen.toString().trim());
		if (save.getParentFile() == null)
			save = new File(getSchemaDirectory(), save.getName());
		return save.getPath();
	}

	public String getAppearanceModel() {
		return appearanceModel.getText().trim();
	}

	/**
	 * A missing bundle or key leaves the labels as they are.
	 */
	public void setLocale(Locale locale) {
		super.setLocale(locale);
		ResourceBundle localizedLabels;
		try {
			localizedLabels = ResourceBundle.getBundle(RessourceLocation, locale, CustomClassLoader.getInstance());
		} catch (MissingResourceException e) {
			log.warning("Can't find Ressource for: " + RessourceLocation);
			return;
		}
		try {
			optionsBorder.setTitle(localizedLabels.getString("gml_import"));
			validation.setText(localizedLabels.getString("validation"));
			automaticModelDetection.setText(localizedLabels.getString("automatic_model_detection"));
			model.setText(localizedLabels.getString("model"));
			learn.setText(localizedLabels.getString("learn"));
			learnAndSave.setText(localizedLabels.getString("learn_and_save"));
			saveModelBorder.setTitle(localizedLabels.getString("save_model"));
			appearanceBorder.setTitle(localizedLabels.getString("appearance_model"));
		} catch (MissingResourceException e) {
			log.warning("There are missing translations. Check " + RessourceLocation + " for key " + e.getKey());
		}
		revalidate();
		repaint();
	}
}
