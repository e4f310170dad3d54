package solbelor.gui.preferences;

import solbelor.Solbelor;
import solbelor.plugin.GUIMenuItem;
import solbelor.plugin.NavigationUnitInterface;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Shows and keeps the preferences of the preference file: the last directory, the last files with
 * the importer that opened them, and the navigation type. Every change is written back at once.
 */
public class PreferencesDialog extends JDialog implements GUIMenuItem {

	private static final long serialVersionUID = 1L;

	/**
	 * How many last files are kept.
	 */
	private static final int LAST_FILES = 10;

	private File preferenceFile;
	private Document preferences;

	private JTextField lastDirectory = new JTextField();
	private JList lastFiles = new JList();
	private JComboBox navigation = new JComboBox();
	private NavigationUnitInterface[] navigationUnits = new NavigationUnitInterface[0];

	public PreferencesDialog(Solbelor owner, URL preferenceFile) throws JDOMException, IOException {
		super(owner, "Preferences", false);
		try {
			this.preferenceFile = new File(preferenceFile.toURI());
		} catch (URISyntaxException e) {
			throw new IOException(e.getMessage(), e);
		}
		preferences = new SAXBuilder().build(this.preferenceFile);

		lastDirectory.setEditable(false);
		lastDirectory.setText(preferences.getRootElement().getChildText("lastDirectory"));
		showLastFiles();
		navigation.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Only the user's choice in the shown dialog switches the unit on.
				int i = navigation.getSelectedIndex();
				if (i >= 0 && isVisible())
					selectNavigationUnit(navigationUnits[i]);
			}
		});
		JScrollPane files = new JScrollPane(lastFiles);
		lastDirectory.setBorder(BorderFactory.createTitledBorder("last directory"));
		files.setBorder(BorderFactory.createTitledBorder("last files (importer)"));
		navigation.setBorder(BorderFactory.createTitledBorder("navigation"));
		add(lastDirectory, BorderLayout.NORTH);
		add(files, BorderLayout.CENTER);
		add(navigation, BorderLayout.SOUTH);
		pack();
	}

	/**
	 * @return the directory of the last imported file, or null if there is none yet
	 */
	public File getLastDirectory() {
		String directory = preferences.getRootElement().getChildText("lastDirectory");
		return directory == null ? null : new File(directory);
	}

	/**
	 * Puts the file first among the last files and makes its directory the last directory.
	 *
	 * @param importer class name of the importer that opened the file
	 */
	@SuppressWarnings("unchecked")
	public void setLastFile(File file, String importer, Solbelor owner) {
		Element root = preferences.getRootElement();
		root.removeChild("lastDirectory");
		root.addContent(new Element("lastDirectory").setText(file.getAbsoluteFile().getParent()));
		Element files = root.getChild("lastFiles");
		if (files == null)
			root.addContent(files = new Element("lastFiles"));
		List<Element> entries = files.getChildren("file");
		for (Element entry : entries.toArray(new Element[0]))
			if (entry.getText().equals(file.getAbsolutePath()))
				entries.remove(entry);
		entries.add(0, new Element("file").setAttribute("importer", importer).setText(file.getAbsolutePath()));
		while (entries.size() > LAST_FILES)
			entries.remove(LAST_FILES);
		lastDirectory.setText(root.getChildText("lastDirectory"));
		showLastFiles();
		save(owner);
	}

	/**
	 * Offers the navigation units for choice, the one of the stored navigation type selected.
	 */
	public void setNavigationtypes(Collection<NavigationUnitInterface> units) {
		navigationUnits = units.toArray(new NavigationUnitInterface[0]);
		String type = preferences.getRootElement().getChildText("navigation");
		Vector<String> names = new Vector<String>();
		int selected = -1;
		for (NavigationUnitInterface unit : navigationUnits) {
			if (unit.getClass().getName().equals(type))
				selected = names.size();
			names.add(unit.getDescription());
		}
		// The model selects the first unit; the one of the stored type takes its place.
		navigation.setModel(new DefaultComboBoxModel(names));
		if (selected >= 0)
			navigation.setSelectedIndex(selected);
	}

	private void selectNavigationUnit(NavigationUnitInterface unit) {
		Element root = preferences.getRootElement();
		if (!unit.getClass().getName().equals(root.getChildText("navigation"))) {
			root.removeChild("navigation");
			root.addContent(new Element("navigation").setText(unit.getClass().getName()));
			save(getOwner());
		}
		try {
			unit.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unchecked")
	private void showLastFiles() {
		Vector<String> shown = new Vector<String>();
		Element files = preferences.getRootElement().getChild("lastFiles");
		if (files != null)
			for (Element entry : (List<Element>) files.getChildren("file"))
				shown.add(entry.getText() + "  (" + entry.getAttributeValue("importer") + ")");
		lastFiles.setListData(shown);
	}

	/**
	 * @param parent the window a failure is reported over
	 */
	private void save(Component parent) {
		try {
			OutputStream out = new FileOutputStream(preferenceFile);
			try {
				new XMLOutputter(Format.getPrettyFormat()).output(preferences, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			JOptionPane.showMessageDialog(parent, e.getMessage(), "Preferences not saved", JOptionPane.ERROR_MESSAGE);
		}
	}

	public String getId() {
		return "file.preferences";
	}

	public String getGroupId() {
		return null;
	}

	public String getDescription() {
		return "last directory, last files and navigation type";
	}

	public void start() {
		setVisible(true);
	}
}
