/*
 * Builds a Swing panel for one configured web service from a JDOM element that holds its url,
 * service, version, update status and request children, with one tab per request. Each tab holds
 * parameter rows built from the request's parameter elements. Toggling or editing a row writes the
 * change back into that element, rebuilds the key-value query string through queryChanged and asks
 * the owning dialog to save the configuration. Executing a tab sends the QueryHandler either that
 * GET string or an XML document built by the nested RequestPOST builder, together with a response
 * mode and a target file. Labels are replaced from a resource bundle whenever setLocale runs, and
 * the update button asks the owner to rebuild the whole service from its capabilities.
 */
package solbelor.plugin.importer.webservice;

import solbelor.i18n.CustomClassLoader;
import solbelor.plugin.importer.webservice.filter.FilterGenerationGUI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Logger;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.xml.parsers.ParserConfigurationException;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.xml.sax.SAXException;

import sondermann.xslt.XSLTConverter;
import sondermann.xslt.gui.TransformatioMap;

import tool.fileFilter.GenericFileFilter;

/**
 * The panel treats configRoot as the live configuration. Request and parameter elements added
 * through the UI are attached to it, so the owner's saveConfig persists them. The url, service and
 * version labels double as the stored values that the getters and the query string read.
 */
public class WebServicePanel extends JPanel {

	private static final long serialVersionUID = 5686363064739298111L;
	private static final Logger log = Logger.getLogger(WebServicePanel.class.getPackage().getName());
	/**
	 * Base name of the label bundle, loaded through CustomClassLoader in setLocale and named in
	 * the missing-translation warnings.
	 */
	private static final String RessourceLocation = "config.i18n.WebServicePanel.labels";
	/**
	 * Stays null until a bundle loads; while it is null, both updateLabels methods change nothing
	 * and the built-in English texts remain.
	 */
	private ResourceBundle localizedLabels;
	
	/**
	 * Service element from the owner's configuration; it must hold url, service and version
	 * children and an id attribute, which toString and getId return.
	 */
	private Element configRoot;
	/**
	 * Preferred panel size. The width also sizes the parameter rows, where each row splits width
	 * minus 50 pixels into 25, 70 and 5 percent; with 600 that is 550 split into 137, 385 and 27
	 * pixels.
	 */
	private int width = 600;
	private int height = 800;
	private JLabel urlLabel;
    private JLabel serviceLabel;
    private JLabel versionLabel;
    /**
     * Shows the outcome of the last capabilities update, green on success and red on failure, and
     * stays empty when the configuration has no update element.
     */
    private JLabel updateInfo;
    private JTabbedPane requestTabbedPane;
    private JPanel updatePanel;
    /**
     * Receives executed queries: consume for GET strings and consumeXML for POST documents.
     */
    private QueryHandler consumer;
    /**
     * Dialog that owns the service list and the configuration; used to save, remove and rebuild
     * services and as the parent of dialogs.
     */
    private final MainDialog owner;
    private Element updateElement;
    private JButton updateButton;
    private TitledBorder urlBorder;
    private TitledBorder serviceBorder;
    private TitledBorder versionBorder;
    private TitledBorder updateBorder;
    private TitledBorder requestFormBorder;
    /**
     * Set at the end of the constructor so that setLocale only touches borders and tabs once they
     * exist.
     */
    private boolean initialized = false;
    /**
     * Locale applied to the labels and handed on to the filter editor.
     */
    private Locale currentLocale = Locale.getDefault();
    
	/**
	 * Builds a north block with the URL, the version and service, and the update controls, and a
	 * tabbed pane in the centre with one RequestPanel per request child. English texts are set
	 * first and replaced by setLocale at the end.
	 */
	public WebServicePanel(MainDialog owner, QueryHandler consumer, Element root) {

		JPanel base = new JPanel(new GridLayout(0, 1));
		JPanel servicePanel = new JPanel(new GridLayout(1, 2));
		JPanel enrichPanel = new JPanel();
		updateButton = new JButton("update");
		this.configRoot = root;
		this.consumer = consumer;
		this.owner = owner;
		this.setLayout(new BorderLayout());
		this.setPreferredSize(new Dimension(this.width, this.height));
		this.requestTabbedPane = new JTabbedPane();
		this.urlLabel = new JLabel(root.getChildTextTrim("url"));
		this.urlBorder = new TitledBorder("URL");
		urlLabel.setBorder(urlBorder);
		base.add(urlLabel);
		base.add(servicePanel);
		base.add(enrichPanel);
		serviceLabel = new JLabel(root.getChildTextTrim("service"));
		serviceBorder = new TitledBorder("SERVICE");
		serviceLabel.setBorder(serviceBorder);
		versionLabel = new JLabel(root.getChildTextTrim("version"));
		versionBorder = new TitledBorder("VERSION");
		versionLabel.setBorder(versionBorder);		
		// The update child records the last capabilities update with a success flag and a date;
		// when it is absent, updateInfo stays empty.
		updateElement = root.getChild("update");
		updateInfo = new JLabel("");
		// Any success text other than true, ignoring case, counts as a failed update.
		if ((updateElement != null) && (updateElement.getChildTextTrim("success").equalsIgnoreCase("true"))){
			updateInfo.setForeground(Color.green);
			updateInfo.setText("last update: " + updateElement.getChildTextTrim("date"));
		} else if (updateElement != null){
			updateInfo.setForeground(Color.red);
			updateInfo.setText("last update failed: " + updateElement.getChildTextTrim("date"));
		}
		updateButton.setToolTipText("sends a getCapabilities-Request and evaluates the WebService's response in order to update this request form");

		// Each request child becomes a tab; these elements already have a parent, so addRequest
		// does not attach them again.
		for (Object current : root.getChildren("request")) {
			addRequest((Element) current);
		}
		
		updatePanel = new JPanel();
		updatePanel.setLayout(new GridLayout(1, 2, 10, 0));
		updatePanel.add(updateButton);
		updatePanel.add(updateInfo);
		enrichPanel.setAlignmentX(JPanel.RIGHT_ALIGNMENT);
		updateBorder = new TitledBorder("UPDATE REQUEST FORM");
		enrichPanel.setBorder(updateBorder);
		enrichPanel.add(updatePanel);

		servicePanel.add(versionLabel);
		servicePanel.add(serviceLabel);
		requestFormBorder = new TitledBorder("REQUEST FORM");
		requestTabbedPane.setBorder(requestFormBorder);
		this.add(requestTabbedPane, BorderLayout.CENTER);
		this.add(base, BorderLayout.NORTH);
		// Clicking update removes this panel from the owner's list and asks the owner to create
		// the service again from its capabilities.
		updateButton.addActionListener(new ActionListener() {
					
					@Override
					public void actionPerformed(ActionEvent arg0) {
						enrichWebServiceWithCapabilitesInformation(WebServicePanel.this);
					}
				});
		// initialized is set before setLocale so that the bundle texts reach the controls built
		// above, including every request tab.
		initialized = true;
		setLocale(currentLocale);
	}

	/**
	 * Enriches this WebService's QueryParameter fields with capabilities
	 * informations of it's server, if possible.
	 * 
	 * @param oldWebService
	 * @return
	 */
	private boolean enrichWebServiceWithCapabilitesInformation(
			WebServicePanel oldWebService) {
		// createServer runs only after the old panel has been removed from the owner's list, so
		// the old entry is gone whether or not the rebuild succeeds. The failure path hands the
		// removed panel back to the owner.
		boolean success = false;
		// delete old webService panels
		deleteWebServiceFromListsAndConfiguration(oldWebService);
		// create new webService panels from capabilities
		success = owner.createServer(oldWebService.getId(), oldWebService.getURL(), 
				oldWebService.getService(), oldWebService.getVersion());
		//create tree item if server update Failed;
		if (success == false){
			owner.addUpdateFailedServer(oldWebService);
		}
		return success;
	}

	/**
	 * Deletes the given webservice from lists and and it's corresponding xml
	 * element from owner's configuration
	 * 
	 * @param webserviceToDelete
	 */
	private void deleteWebServiceFromListsAndConfiguration(
			WebServicePanel webserviceToDelete) {
		owner.removeWebServiceFromList(webserviceToDelete);
	}

	/**
	 * Returns the same id as getId.
	 */
	public String toString() {
		return this.configRoot.getAttributeValue("id");
	}
	
	/**
	 * Appends SERVICE with & when the URL already has a query part and with ? otherwise, then
	 * VERSION unless the version label reads ???. For example, url base?map=a, service WFS and
	 * version 2 give base?map=a&SERVICE=WFS&VERSION=2. RequestPanel.queryChanged appends the
	 * REQUEST and parameter pairs after this.
	 */
	public String getWebService_HTTP(){
		String webServiceHTTP = urlLabel.getText()+(urlLabel.getText().contains("?") ? "&" : "?")+"SERVICE="+serviceLabel.getText();
		if (!versionLabel.getText().equalsIgnoreCase("???")){
			webServiceHTTP = webServiceHTTP.concat("&VERSION=" + versionLabel.getText());
		}
		return webServiceHTTP;
	}

	/**
	 * Attaches a request element to configRoot only when it has no parent yet, so elements read
	 * from the configuration are not added twice, then wraps it in a new tab.
	 */
	private void addRequest(Element request) {
		if (request.getParent() == null) {
			this.configRoot.addContent(request);
		}
		this.addRequest(new RequestPanel(request));
	}

	/**
	 * The tab title is the request's id attribute.
	 */
	private void addRequest(RequestPanel request) {
		this.requestTabbedPane.addTab(request.getTitle(), request);
	}

	public Element getRoot() {
		return this.configRoot;
	}
	
	public String getURL(){
		return this.urlLabel.getText();
	}
	
	public String getVersion(){
		return this.versionLabel.getText();
	}
	
	public String getService(){
		return this.serviceLabel.getText();
	}
	
	public String getId(){
		return this.configRoot.getAttributeValue("id");
	}
	
	/**
	 * Applies bundle texts to the outer borders, the update button and updateInfo; the update text
	 * is rebuilt from updateElement with the same green and red rule as the constructor. A missing
	 * key stops at that key: texts set before it keep their new values, and the rest keep the old
	 * ones.
	 */
	private void updateLabels(){
		if (localizedLabels != null){
			try{
				urlBorder.setTitle(localizedLabels.getString("url"));
				serviceBorder.setTitle(localizedLabels.getString("service"));
				versionBorder.setTitle(localizedLabels.getString("version"));
				updateBorder.setTitle(localizedLabels.getString("update_border"));
				requestFormBorder.setTitle(localizedLabels.getString("request_form"));
				updateButton.setText(localizedLabels.getString("update_button"));
				updateButton.setToolTipText(localizedLabels.getString("update_button_tooltip"));
				if ((updateElement != null) && (updateElement.getChildTextTrim("success").equalsIgnoreCase("true"))){
					updateInfo.setForeground(Color.green);
					updateInfo.setText(localizedLabels.getString("last_update") + updateElement.getChildTextTrim("date"));
				} else if (updateElement != null){
					updateInfo.setForeground(Color.red);
					updateInfo.setText(localizedLabels.getString("last_update_failed") + updateElement.getChildTextTrim("date"));
				}
			} catch (MissingResourceException e) {
				log.warning("There are missing translations. Check "+RessourceLocation+" for key " + e.getKey());
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Loads the bundle for the locale and, once the panel is built, relabels this panel and every
	 * tab. If no bundle is found, localizedLabels keeps its previous value, so the labels stay in
	 * the last loaded language or in English.
	 */
	public void setLocale(Locale locale){
		super.setLocale(locale);
		currentLocale = locale;
		try{
			localizedLabels = ResourceBundle.getBundle(RessourceLocation, locale, CustomClassLoader.getInstance());
		} catch (MissingResourceException e){
			log.warning("Can't find Ressource for: "+RessourceLocation);
			e.printStackTrace();
		}
		if (initialized) {
			updateLabels();
			// Every tab is a RequestPanel because addRequest is the only place that adds tabs, so
			// the cast holds.
			for (int i =0; i < requestTabbedPane.getTabCount();i++){
				((RequestPanel)requestTabbedPane.getComponentAt(i)).updateLabels();
			}
		}
		revalidate();
		repaint();
	}

	/**
	 * One tab for a request element: a scrolling list of parameter rows above the read-only KVP
	 * query, the response handling choices and the execute and save buttons. It owns the
	 * ParameterPanel list that feeds both the GET string and RequestPOST, which reads it through
	 * the enclosing instance.
	 */
	private class RequestPanel extends JPanel {
		private static final long serialVersionUID = 2983745958181316395L;
		private Element request;
		/**
		 * Same rows as parameterPanel, in the order they were added; this order decides which
		 * value wins when RequestPOST sees an id twice.
		 */
		private Collection<ParameterPanel> parameter; // Parameter panels
		private JTextField query;
		private JPanel parameterPanel;
		private GridLayout grid;
		private JButton clone;
		private JScrollPane query_jsp;
		private JScrollPane parameter_jsp;
		/**
		 * Set by prepareHandleBoxes from the request title and used once to enable and preselect
		 * the two viewer radio buttons.
		 */
		private boolean visualizable;
		private boolean xmlTreeBuildable;
		private JRadioButton docExplorer, ndExplorer, justSaveIt;
		private JCheckBox saveAs;
		/**
		 * Created on first use by browseToSaveData; when saveAs is ticked, the file selected in it
		 * is the target handed to the consumer.
		 */
		private JFileChooser jfc;
		private JButton browse;
		private JRadioButton useGETradio, usePOSTradio;
		/**
		 * Shows the chosen save path; the text ... means no path has been chosen yet, which
		 * execute and the save listeners test for.
		 */
		private JLabel fileUrl;
		/**
		 * Default file offered by the save-query dialog, replaced by the last path the user saved
		 * to.
		 */
		private String saveQueryString="./query.xml";
		/**
		 * Namespaces supplied from outside through setAdditionalNSFromFilter; queryChanged adds
		 * them only while an active row is named filter.
		 */
		private List<Namespace> additionalNSFromFilter=null;
		private JButton execute;
		private JButton saveQueryButton;
		private JButton create;
		private TitledBorder queryBorder;
		private TitledBorder handleResponseBorder;
		private TitledBorder parameterPanelBorder;
		/**
		 * Dialog texts are kept as fields so updateLabels can replace them for later dialogs.
		 */
		private String createDialogTitle="please type parameter name";
		private String warningDialogTitle="Solbelor Warning";
		private String warningDialogText="You must specify where to save the incoming data!";
		private String filechooserTitle="Choose a file or type new filename WITH extension!";
		
		/**
		 * Builds the controls in English, loads the parameter rows from the request element,
		 * computes the first query string and then lays out and wires the controls.
		 */
		public RequestPanel(Element root) {
			
			this.setLayout(new BorderLayout());
			// request must be set before prepareHandleBoxes runs, because that method reads the
			// title from it.
			this.request = root;
			// Runs before the radio buttons are made, since their selection and enabled state come
			// from the flags it sets.
			this.prepareHandleBoxes();
			this.execute = new JButton("execute query");
			this.saveQueryButton = new JButton("save query");
			ButtonGroup bgGetPost= new ButtonGroup();
			JPanel basePanel = new JPanel(new GridLayout(0, 1));
			JPanel bpParamButtons=new JPanel(new BorderLayout());
			JPanel buttonPanel = new JPanel(new FlowLayout());
			JPanel handlePanel = new JPanel(new BorderLayout());
			JPanel vPanel = new JPanel();
			ButtonGroup bgVisTree = new ButtonGroup();
			this.create = new JButton("create new Parameter");
			JPanel foot = new JPanel(new BorderLayout());
			this.clone = new JButton("clone Parameter");
			// grid is kept so addParameter can set its row count to the number of rows.
			this.parameterPanel = new JPanel(this.grid = new GridLayout(0, 1));
			this.parameter = new ArrayList<ParameterPanel>();
			this.query = new JTextField("");
			this.queryBorder = new TitledBorder("query as key value pairs (KVP)");
			this.query.setBorder(queryBorder);
			this.query.setEditable(false);
			this.useGETradio = new JRadioButton("GET");
			this.usePOSTradio = new JRadioButton("POST");
			// POST starts selected; GET is preselected only for the CQS service below.
			this.useGETradio.setSelected(false);
			this.usePOSTradio.setSelected(!this.useGETradio.isSelected());
			// For a visualizable request the viewer button starts selected, otherwise the document
			// explorer does.
			this.docExplorer = new JRadioButton("XML document explorer", !this.visualizable);
			this.ndExplorer = new JRadioButton("viewer visualization", this.visualizable);
			this.justSaveIt = new JRadioButton("just save data to disk");
			this.saveAs = new JCheckBox("save as", false);
			this.fileUrl = new JLabel("...");
			this.browse = new JButton("browse");
			this.parameter_jsp = new JScrollPane(this.parameterPanel);
			this.query_jsp = new JScrollPane(this.query);
			this.docExplorer.setEnabled(this.xmlTreeBuildable);
			this.ndExplorer.setEnabled(this.visualizable);
			this.justSaveIt.setEnabled(true);
			this.fileUrl.setEnabled(this.saveAs.isSelected());
			this.browse.setEnabled(this.saveAs.isSelected());
			this.handleResponseBorder = new TitledBorder("handle response by");
			handlePanel.setBorder(handleResponseBorder);
			this.parameterPanelBorder = new TitledBorder("parameter");
			this.parameterPanel.setBorder(parameterPanelBorder);
			bpParamButtons.setPreferredSize(new Dimension(width, 30));
			execute.setPreferredSize(new Dimension(220, 30));
			saveQueryButton.setPreferredSize(new Dimension(220, 30));
			vPanel.setLayout(new BoxLayout(vPanel, BoxLayout.X_AXIS));
			this.parameter_jsp.setPreferredSize(new Dimension(500, 300));

			// CQS forces GET. Because the rows are built after this check, a Filter row loaded
			// below with selected=true switches back to POST and disables GET.
			if (serviceLabel.getText().equals("CQS")) {
				this.useGETradio.setSelected(true);
				this.usePOSTradio.setEnabled(false);
			}

			// The list was just created and is always empty here, so clone starts disabled; each
			// addParameter call enables it again.
			if (this.parameter.isEmpty()) {
				this.clone.setEnabled(false);
			}

			// Loading goes through addParameter(Element), which does not save the configuration;
			// the queryChanged call that follows does.
			for (Object child : root.getChildren("parameter")) {
				this.addParameter((Element) child);
			}

			// Runs after all rows exist, so the query field reflects the stored selections from
			// the start.
			this.queryChanged();
			// --- layout
			bgGetPost.add(this.useGETradio);
			bgGetPost.add(this.usePOSTradio);		
			buttonPanel.add(this.execute);
			buttonPanel.add(this.saveQueryButton);
			buttonPanel.add(this.useGETradio);
			buttonPanel.add(usePOSTradio);
			buttonPanel.repaint();
			basePanel.add(this.query_jsp);
			basePanel.add(handlePanel);
			bgVisTree.add(this.docExplorer);
			bgVisTree.add(this.ndExplorer);
			bgVisTree.add(this.justSaveIt);
			handlePanel.add(vPanel, BorderLayout.NORTH);
			handlePanel.add(this.saveAs, BorderLayout.WEST);
			handlePanel.add(this.fileUrl, BorderLayout.CENTER);
			handlePanel.add(this.browse, BorderLayout.EAST);
			bpParamButtons.add(this.create, BorderLayout.WEST);
			bpParamButtons.add(this.clone, BorderLayout.EAST);
			vPanel.add(this.docExplorer);
			vPanel.add(this.ndExplorer);
			vPanel.add(this.justSaveIt);
			foot.add(bpParamButtons, BorderLayout.NORTH);
			foot.add(basePanel, BorderLayout.CENTER);
			foot.add(buttonPanel, BorderLayout.SOUTH);						
			this.add(foot, BorderLayout.SOUTH);			
			this.add(this.parameter_jsp, BorderLayout.CENTER);			

			// Works out the response mode, then sends either the KVP string or the POST document,
			// each with its target file.
			this.execute.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent arg0) {

					// Mode codes passed to the consumer are -1 for save only, 0 for document
					// explorer and 1 for viewer; the initial value stays when none of these
					// buttons is selected.
					int vis = 5; // none
					if(justSaveIt.isSelected()){
						vis=-1;
						// Saving only needs a target path; while the label still reads ..., a
						// warning is shown and nothing is sent.
						if (fileUrl.getText().equalsIgnoreCase("...")){
							JOptionPane.showMessageDialog(owner.getComponent(0), 
									warningDialogText, warningDialogTitle, JOptionPane.WARNING_MESSAGE);
							return;
						}
					}
					if (docExplorer.isSelected()) {
						vis = 0;
					}
					if (ndExplorer.isSelected()) {
						vis = 1;
					}

					// -----Execute the GET Query-----

					if (useGETradio.isSelected()) {				
						// With saveAs ticked, the file last picked in the chooser is the target;
						// otherwise a numbered temp file for the active service is used.
						if (saveAs.isSelected()) {
							consumer.consume(query.getText(), vis, jfc.getSelectedFile());
						} else {
							consumer.consume(query.getText(), vis, generateTempFileForService());
						}
					}
					// -----Execute the POST Query-----
					else {
						// POST goes to the bare URL label without the SERVICE and VERSION query
						// part; the built documents carry the service as an attribute instead.
						Document queryDoc = null;
						queryDoc = generatePOSTrequest();

						if (saveAs.isSelected()) {
							consumer.consumeXML(urlLabel.getText(), queryDoc, vis, jfc.getSelectedFile());
						} else
							consumer.consumeXML(urlLabel.getText(), queryDoc, vis, generateTempFileForService());
					}
				}
			});
			// Builds the POST document whether GET or POST is selected and writes it to the chosen
			// file; that path becomes the default for the next save.
			this.saveQueryButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					JFileChooser search = new JFileChooser();					
					search.setMultiSelectionEnabled(false);
					search.setFileSelectionMode(JFileChooser.FILES_ONLY);
					search.setSelectedFile(new File(RequestPanel.this.saveQueryString));
					search.setFileFilter(new GenericFileFilter("xml"));
	
					if (search.showSaveDialog(owner) == JFileChooser.APPROVE_OPTION) {					
						saveQueryString = search.getSelectedFile().toString();
						Document queryDoc = RequestPanel.this.generatePOSTrequest();						
						TransformatioMap.writeXmlFile(queryDoc, saveQueryString);
					}
				}
			});
			// Ticking saveAs with no path chosen yet opens the chooser at once; unticking only
			// disables the path controls and keeps the path.
			this.saveAs.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent arg0) {
					fileUrl.setEnabled(saveAs.isSelected());
					browse.setEnabled(saveAs.isSelected());
					if (saveAs.isSelected() && fileUrl.getText().equalsIgnoreCase("...")){
						browseToSaveData();
					}
				}
			});
			// Saving only needs a file, so choosing this mode ticks saveAs and asks for a path if
			// none is set.
			this.justSaveIt.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent arg0) {
					if (!saveAs.isSelected()){
						saveAs.setSelected(true);
						fileUrl.setEnabled(true);
						browse.setEnabled(true);
					}
					if (fileUrl.getText().equalsIgnoreCase("...")){
						browseToSaveData();
					}
				}
			});
			this.browse.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent arg0) {
					browseToSaveData();
				}
			});
			// A cancelled dialog gives null and adds nothing. Any other text, even an empty one,
			// becomes the id of a new parameter element, which addParameter attaches to the
			// request.
			this.create.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent arg0) {
					String input = JOptionPane.showInputDialog(createDialogTitle);
					if (input != null) {
						Element para = new Element("parameter");
						para.setAttribute("id", input);
						addParameter(para);
					}
				}
			});
			// Offers every row in a combo box, listed by id through toString, and adds a copy of
			// the chosen one. The copy's element is a clone, so it is attached to the request as a
			// new parameter.
			clone.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent arg0) {
					JComboBox box = new JComboBox();
					for (ParameterPanel current : parameter) {
						box.addItem(current);
					}
					if (JOptionPane.showConfirmDialog(owner, box) == JOptionPane.OK_OPTION) {
						if (box.getSelectedItem() != null) {
							addParameter(((ParameterPanel) box.getSelectedItem()).clone());
						}
					}
				}
			});
		}

		/**
		 * The chooser is built once and reused, so it reopens at the last location; cancelling
		 * leaves fileUrl unchanged.
		 */
		private void browseToSaveData() {
			if (this.jfc == null) {
				this.jfc = new JFileChooser();
				this.jfc.setMultiSelectionEnabled(false);
				this.jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
				this.jfc.setDialogTitle(filechooserTitle);
			}

			if (this.jfc.showSaveDialog(owner) == JFileChooser.APPROVE_OPTION) {
				this.fileUrl.setText(this.jfc.getSelectedFile().getAbsolutePath());
			}

		}

		/**
		 * Sets the flags by request title, ignoring case. GetCapabilities, DescribeCoverage and
		 * DescribeFeatureType allow only the XML explorer, GetCoverage allows only the viewer, and
		 * GetFeature or any other title keeps both enabled.
		 */
		private void prepareHandleBoxes() {
			
			this.visualizable = true;
			this.xmlTreeBuildable = true;
			if (getTitle().equalsIgnoreCase("GetCapabilities")) {				
				this.visualizable = false;
				this.xmlTreeBuildable = true;
			}
			if (getTitle().equalsIgnoreCase("DescribeCoverage")){
				this.visualizable = false;
				this.xmlTreeBuildable = true;
			}
			if (getTitle().equalsIgnoreCase("GetCoverage")) {				
				this.visualizable = true;
				this.xmlTreeBuildable = false;
			}
			if (getTitle().equalsIgnoreCase("DescribeFeatureType")) {
				this.visualizable = false;
				this.xmlTreeBuildable = true;
			}
			if (getTitle().equalsIgnoreCase("GetFeature")) {
				this.visualizable = true;
				this.xmlTreeBuildable = true;
			}
		}

		/**
		 * Attaches the element to the request only if it is not already a child, then picks the
		 * row type by id. Exactly Filter gives a filter editor, file or FilterTransform in any
		 * case gives a file chooser, and everything else gives a value combo box. The grid gets
		 * one row per parameter. Unlike the panel overload, this one does not save the
		 * configuration.
		 */
		private void addParameter(Element parameter) {
			ParameterPanel add;
			if (request.indexOf(parameter) < 0) {
				request.addContent(parameter);
			}
			if (parameter.getAttributeValue("id").equals("Filter")) {
				add = new FilterParameterPanel(this, parameter);
			} else if (parameter.getAttributeValue("id").equalsIgnoreCase("file") || parameter.getAttributeValue("id").equalsIgnoreCase("FilterTransform")) {
				add = new FileParameterPanel(this, parameter);
			} else {
				add = new SimpleParameterPanel(this, parameter);
			}
			this.parameter.add(add);
			this.parameterPanel.add(add);
			this.grid.setRows(this.parameter.size());
			this.clone.setEnabled(true);
			revalidate();
		}

		/**
		 * Picks the first free numbered temp file for the active service: temp/tempGML0.xml to
		 * tempGML49.xml for WFS and CQS, and temp/tempGeoTiff0.tif to tempGeoTiff19.tif for WCS.
		 * When all of them exist, number 0 is reused and a warning is logged. The chosen file is
		 * marked for deletion when the JVM exits.
		 */
		private File generateTempFileForService() {
			File tempFile = null;
			if (owner.getActiveService().equals("WFS") || owner.getActiveService().equals("CQS")) {
				tempFile = new File("temp/tempGML0.xml");
				String fileName = "./temp/tempGML";
				int i = 1;
				// For example, with tempGML0 and tempGML1 present, the loop tries 1 and then 2 and
				// stops with tempGML2.xml and i at 3.
				while (i < 50 && tempFile.exists()) {
					tempFile = new File(fileName + String.valueOf(i) + ".xml");
					i++;
				}
				if (tempFile.exists()) {
					log.warning("Too many temp files! Solbelor now overwrites old *.xml files from <Solbelor-Dir>/temp/ .");
					tempFile = new File("temp/tempGML0.xml");
				}
			} else if (owner.getActiveService().equals("WCS")) {
				tempFile = new File("temp/tempGeoTiff0.tif");
				String fileName = "./temp/tempGeoTiff";
				int i = 1;
				while (i < 20 && tempFile.exists()) {
					tempFile = new File(fileName + String.valueOf(i) + ".tif");
					i++;
				}
				if (tempFile.exists()) {
					log.warning("Too many temp files! Solbelor now overwrites old *.tif files from <Solbelor-Dir>/temp/ .");
					tempFile = new File("temp/tempGeoTiff0.tif");
				}
			}
			tempFile.deleteOnExit();
			return tempFile;
		}

		/**
		 * Used for cloned rows, whose element is a detached copy, so the element gets attached
		 * here; unlike the Element overload, this one saves the configuration right away.
		 */
		private void addParameter(ParameterPanel parameter) {
			if (request.indexOf(parameter.parameter) < 0) {
				request.addContent(parameter.parameter);
			}
			this.parameter.add(parameter);
			this.parameterPanel.add(parameter);
			this.grid.setRows(this.parameter.size());
			this.clone.setEnabled(true);
			revalidate();
			owner.saveConfig();
		}
		
		/**
		 * Creates a fresh builder on each call, because getQueryDocument moves the kernel element
		 * into the frame and so can only assemble a document once.
		 */
		private Document generatePOSTrequest() {
			RequestPOST xmlRequestGen = new RequestPOST();
			return xmlRequestGen.getQueryDocument();
		}

		/**
		 * Rebuilds the read-only KVP query from the active rows in list order. Namespace rows are
		 * gathered without duplicates into one namespace=xmlns(...) pair at the end, and other
		 * rows add their own pair. For example, title GetFeature, an active typeName row with a:b
		 * and a namespace row with xmlns(a=u) give
		 * &REQUEST=GetFeature&typeName=a%3Ab&namespace=xmlns(a=u) after the base from
		 * getWebService_HTTP. Every call also saves the configuration.
		 */
		public void queryChanged() {
			String extend = "&REQUEST=" + this.getTitle();
			LinkedList<String> namespaces = new LinkedList<String>();
			boolean filter = false;

			for (ParameterPanel current : this.parameter) {
				if (current.isActive()) {
					if (current.isNamespace()) {
						String storage = null;
						if ((storage = current.getNamespace()) != null) {
							if (!namespaces.contains(storage)) {
								namespaces.add(storage);
							}
						}
					} else if (current.toHTTPParameter() != null) {
						extend = extend.concat("&" + current.toHTTPParameter());
					}
					// A row counts as a filter by its label, ignoring case; only then are the
					// extra filter namespaces added.
					if (current.id.getText().equalsIgnoreCase("filter")) {
						filter = true;
					}
				}
			}

			if (filter && (this.additionalNSFromFilter != null)) {
				Iterator<Namespace> iter = this.additionalNSFromFilter.iterator();

				while (iter.hasNext()) {
					final Namespace ns = iter.next();
					// Extra namespaces use the same prefix=uri form as namespace rows, so a plain
					// string comparison catches duplicates.
					final String candidate = new StringBuilder().append(ns.getPrefix()).append("=").append(ns.getURI()).toString();

					if (!namespaces.contains(candidate)) {
						namespaces.add(candidate);
					}
				}
			}

			if (!namespaces.isEmpty()) {
				Iterator<String> iter = namespaces.iterator();
				// Entries are joined with commas inside one xmlns(...); for example, a=u and b=v
				// give &namespace=xmlns(a=u,b=v).
				extend = extend.concat("&namespace=xmlns(");
				while (iter.hasNext()) {
					extend = extend.concat(iter.next());
					if (iter.hasNext()) {
						extend = extend.concat(",");
					}
				}
				extend = extend.concat(")");
			}
			this.query.setText(WebServicePanel.this.getWebService_HTTP()+ extend);
			owner.saveConfig();
			this.query_jsp.setPreferredSize(new Dimension(width, 75));
		}

		public String getTitle() {
			return this.request.getAttributeValue("id");
		}
		
		/**
		 * The list is kept as given and read by every later queryChanged; it has no effect until
		 * that method runs again.
		 */
		public void setAdditionalNSFromFilter(List<Namespace> nsList) {
			this.additionalNSFromFilter = nsList;
		}
		
		/**
		 * Relabels this tab's buttons, borders and radio buttons and swaps the dialog texts used
		 * later; a missing key leaves the remaining texts as they were.
		 */
		private void updateLabels(){
			if (localizedLabels != null){
				try{
					this.execute.setText(localizedLabels.getString("execute_query"));
					this.saveQueryButton.setText(localizedLabels.getString("save_query"));
					this.create.setText(localizedLabels.getString("create_new_parameter"));
					this.clone.setText(localizedLabels.getString("clone_parameter"));
					this.queryBorder.setTitle(localizedLabels.getString("query_url"));
					this.handleResponseBorder.setTitle(localizedLabels.getString("handle_response"));
					this.parameterPanelBorder.setTitle(localizedLabels.getString("parameter"));
					this.useGETradio.setText(localizedLabels.getString("get"));
					this.usePOSTradio.setText(localizedLabels.getString("post"));
					this.docExplorer.setText(localizedLabels.getString("xml_view"));
					this.ndExplorer.setText(localizedLabels.getString("visualization"));
					this.justSaveIt.setText(localizedLabels.getString("save_only"));
					this.saveAs.setText(localizedLabels.getString("save_as"));
					this.browse.setText(localizedLabels.getString("browse"));
					this.createDialogTitle = localizedLabels.getString("create_dialog_title");
					this.warningDialogTitle = localizedLabels.getString("warning_dialog_title");
					this.warningDialogText = localizedLabels.getString("warning_dialog_text");
					this.filechooserTitle = localizedLabels.getString("filechooser_title");
				} catch (MissingResourceException e) {
					log.warning("There are missing translations. Check "+RessourceLocation+" for key " + e.getKey());
					e.printStackTrace();
				}
				revalidate();
				repaint();
			}
		}

		/**
		 * A class to generate Poststring form Inputs that will be sent via POST request
		 * 
		 *
		 */
		private class RequestPOST {

			/**
			 * The frame holds the request element and the kernel an optional child;
			 * getQueryDocument sets their namespaces and moves the kernel root into the frame
			 * root.
			 */
			private Document queryFrame = new Document();
			private Document queryKernel = new Document();
			/**
			 * Copied from the outer labels when the builder is made, so a later label change does
			 * not affect this builder.
			 */
			private String service;
			private String version;
			
			
			
			/**
			 * Dispatches on the request id, ignoring case, to the builder that fills the frame and
			 * the kernel. For an id with no builder, both documents stay empty and
			 * getQueryDocument returns a document without a root.
			 */
			public RequestPOST() {

				this.service = WebServicePanel.this.getService();
				this.version = WebServicePanel.this.getVersion();

				String myRequestType = request.getAttributeValue("id");
				
				if (myRequestType.equalsIgnoreCase("GetFeature"))
					setGetFeature();
				
				if (myRequestType.equalsIgnoreCase("DescribeFeatureType"))
					setDescribeFeatureType();

				if (myRequestType.equalsIgnoreCase("Transaction"))
					setTransaction();

				if (myRequestType.equalsIgnoreCase("GetCapabilities"))
					setGetCapabilities();
				
				if (myRequestType.equalsIgnoreCase("SendSavedQuery"))
					setSendSavedQuery();
						
				if (myRequestType.equalsIgnoreCase("GetCoverage"))
					setGetCoverage();
				
				if (myRequestType.equalsIgnoreCase("DescribeCoverage"))
					setDescribeCoverage();
				
			}

			/**
			 * Only selected rows count. Each selected COVERAGE row adds a wcs:Coverage element
			 * with its value, so several coverages are possible. The kernel is reset to empty, so
			 * getQueryDocument appends nothing.
			 */
			private void setDescribeCoverage() {
				Element frameRoot = new Element("DescribeCoverage");
				frameRoot.setAttribute(new Attribute("service",this.service));
				frameRoot.setAttribute(new Attribute("version",this.version));
				
				for (ParameterPanel param: parameter) {
					if (!param.selected.isSelected())
						continue;
					
					String selectedValue = param.getSelectedValue();
					
					if (param.id.getText().equalsIgnoreCase("COVERAGE")) {
						Element coverageEl = new Element("Coverage", "wcs", "http://www.opengis.net/wcs");
						coverageEl.addContent(selectedValue);
						frameRoot.addContent(coverageEl);
					}														
				}
				
				queryKernel = new Document();				
				queryFrame.setRootElement(frameRoot);
				
			}

			/**
			 * The BBOX value is split at commas: the first half of the tokens is the lower corner
			 * and the rest is the upper corner. With "0,0,100,50" the dimension is 2, the lower
			 * corner is "0 0" and the upper corner is "100 50". With five tokens the dimension is
			 * 2 and the upper corner gets three values. The srsName of the envelope is the CRS
			 * parameter, or the value below without one.
			 */
			private void setGetCoverage() {
				Namespace wcsNS = Namespace.getNamespace("wcs", "http://www.opengis.net/wcs");
				Namespace gmlNS = Namespace.getNamespace("gml", "http://www.opengis.net/gml");
									
				Element frameRoot = new Element("GetCoverage");
				frameRoot.setAttribute(new Attribute("service",this.service));
				frameRoot.setAttribute(new Attribute("version",this.version));
				frameRoot.addNamespaceDeclaration(gmlNS);
				
				// wcs:domainSubset/wcs:spatialSubset/gml:Envelope@srsName   
				Element domainSubsetEl = new Element("domainSubset");
				domainSubsetEl.setNamespace(wcsNS);
				
				Element spatialSubsetEl = new Element("spatialSubset");
				spatialSubsetEl.setNamespace(wcsNS);
				
				Element envelopeEl = new Element("Envelope");
				// Default srsName of the envelope; a selected CRS row overwrites this attribute
				// and also adds a wcs:crs element to the output.
				envelopeEl.setAttribute (new Attribute("srsName", "EPSG:31466"));
				envelopeEl.setNamespace(gmlNS);
				
				Element gridEl = new Element("Grid");
				gridEl.setNamespace(gmlNS);
				
				Element limitsEl = new Element("limits");
				limitsEl.setNamespace(gmlNS);
				
				Element gridEnvelopeEl = new Element("GridEnvelope");
				gridEnvelopeEl.setNamespace(gmlNS);
				
				// wcs:output
				Element outputEl = new Element("output");
				outputEl.setNamespace(wcsNS);
				
				// The grid size starts at 0 by 0 and is set by WIDTH and HEIGHT rows or derived
				// from RESX and RESY; for each axis, the last such row in list order wins.
				int gridWidth=0, gridHeight=0;
				// Corner strings saved from the BBOX row so that later RESX and RESY rows can
				// derive the grid size from them.
				String lC="",uC="";
				
				for (ParameterPanel param: parameter) {
					if (!param.selected.isSelected())
						continue;
				
					String selectedValue = param.getSelectedValue();
									
					
					if (param.id.getText().equalsIgnoreCase("COVERAGE")) {
						Element coverageEl = new Element("sourceCoverage");
						coverageEl.setNamespace(wcsNS);
						coverageEl.addContent(selectedValue);
						frameRoot.addContent(coverageEl);
					}
						
					if (param.id.getText().equalsIgnoreCase("CRS")) {
						Element crsEl = new Element("crs");
						crsEl.setNamespace(wcsNS);
						crsEl.addContent(selectedValue);
						outputEl.addContent(crsEl);
						envelopeEl.setAttribute("srsName", selectedValue);
					}
					
					if (param.id.getText().equalsIgnoreCase("FORMAT")) {
						Element formatEl = new Element("format");
						formatEl.setNamespace(wcsNS);
						formatEl.addContent(selectedValue);
						outputEl.addContent(formatEl);
					}			
					
					
					// we know that there is only ONE bounding box				
					if (param.id.getText().equalsIgnoreCase("BBOX")) {
										
						StringTokenizer posTokenizer = new StringTokenizer(selectedValue,",");
						
						int dimension = posTokenizer.countTokens()/2;
						String lowerCorner ="", upperCorner="";
						
						for (int i = 0 ; posTokenizer.hasMoreTokens() && i < dimension; i++)
							lowerCorner=lowerCorner.concat(posTokenizer.nextToken() + " ");
						
						while (posTokenizer.hasMoreTokens())
							upperCorner=upperCorner.concat(posTokenizer.nextToken() + " ");
						
						lC=lowerCorner; uC=upperCorner;
						
						Element lowerCornerPosEl = new Element("pos");
						lowerCornerPosEl.setAttribute(new Attribute("dimension", Integer.toString(dimension)));
						lowerCornerPosEl.addContent(lowerCorner.trim());
						Element upperCornerPosEl = new Element("pos");					
						upperCornerPosEl.setAttribute(new Attribute("dimension", Integer.toString(dimension)));
						upperCornerPosEl.addContent(upperCorner.trim());	
						
						lowerCornerPosEl.setNamespace(gmlNS);
						upperCornerPosEl.setNamespace(gmlNS);						
						
						envelopeEl.addContent(lowerCornerPosEl);
						envelopeEl.addContent(upperCornerPosEl);   
					}
					
					if (param.id.getText().equalsIgnoreCase("WIDTH")) {					
						gridWidth = Integer.valueOf(selectedValue);								
					}
					
					if (param.id.getText().equalsIgnoreCase("HEIGHT")) {					
						gridHeight = Integer.valueOf(selectedValue);
	
					}
					
					// RESX divides the span of the first coordinate by the resolution and
					// truncates: lower 0 0, upper 100 50 and RESX 10 give a width of 10. The BBOX
					// row must come earlier in the list; otherwise lC and uC are still empty and
					// the width stays as it was.
					if (param.id.getText().equalsIgnoreCase("RESX")) {
						StringTokenizer lowTok = new StringTokenizer(lC.trim());						
						StringTokenizer highTok = new StringTokenizer(uC.trim());													
						
						if (lowTok.countTokens() >= 1 && highTok.countTokens() >= 1) {
							double low = Double.valueOf(lowTok.nextToken().trim());			
							double high = Double.valueOf(highTok.nextToken().trim());
							
							
							double xSize = high - low;
							
							gridWidth = (int) (xSize / Double.valueOf(selectedValue));
							
						}	
						
					}
					// RESY does the same on the second coordinate and needs at least two values
					// per corner: upper 100 50 with RESY 5 gives a height of 50 divided by 5, that
					// is 10.
					if (param.id.getText().equalsIgnoreCase("RESY")) {
						StringTokenizer lowTok = new StringTokenizer(lC.trim());						
						StringTokenizer highTok = new StringTokenizer(uC.trim());													
						
						if (lowTok.countTokens() >= 2 && highTok.countTokens() >= 2) {
							
							lowTok.nextToken();
							double low = Double.valueOf(lowTok.nextToken().trim());	
							highTok.nextToken();
							double high = Double.valueOf(highTok.nextToken().trim());
							
							double xSize = high - low;							
							gridHeight = (int) (xSize / Double.valueOf(selectedValue));							
						}						
					}				
																
				}//end for		
				
				// added grid sizes				
				Element lowEl = new Element("low");
				lowEl.setNamespace(gmlNS);
				lowEl.addContent("0 0");
				
				Element highEl = new Element("high");
				highEl.setNamespace(gmlNS);
				highEl.addContent(String.valueOf(gridWidth - 1) + " " + String.valueOf(gridHeight - 1));
				
				gridEnvelopeEl.addContent(lowEl);
				gridEnvelopeEl.addContent(highEl);
				limitsEl.addContent(gridEnvelopeEl);
				gridEl.addContent(limitsEl);
				gridEl.setAttribute(new Attribute("dimension", "2"));
				
				// domainSubset holds spatialSubset, which holds the envelope and then the grid;
				// output follows on the root.
				spatialSubsetEl.addContent(envelopeEl);
				spatialSubsetEl.addContent(gridEl);
				domainSubsetEl.addContent(spatialSubsetEl);
				
				frameRoot.addContent(domainSubsetEl);
				frameRoot.addContent(outputEl);
	
				queryKernel = new Document();				
				queryFrame.setRootElement(frameRoot);
				
			}

			/**
			 * Loads a ready request document from the file row and uses it as the frame unchanged.
			 * The loop does not check the checkboxes, so the last row named file wins. If the file
			 * is missing or fails to parse, the frame is an empty document without a root.
			 */
			private void setSendSavedQuery() {
				Document doc = new Document();
				File fileToLoad = null;
				for (ParameterPanel param : parameter) {
					String selectedValue = param.getSelectedValue();
					if (param.id.getText().equalsIgnoreCase("file")) {
						fileToLoad = new File(selectedValue);
					} 				
				}
				if (fileToLoad != null && fileToLoad.exists() && fileToLoad.isFile()) {
					try {
						doc = new SAXBuilder().build(fileToLoad);
					} catch (JDOMException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				this.queryFrame = doc;
			}

			/**
			 * Builds a bare GetCapabilities root with only the service attribute; no kernel is
			 * set.
			 */
			private void setGetCapabilities() {
				Document doc = new Document();
				Element caps = new Element("GetCapabilities");
				caps.setAttribute("service", this.service);			
				doc.setRootElement(caps);			
				this.queryFrame = doc;
			}

			/**
			 * Root-level attributes such as handle, resultType, outputFormat and maxFeatures go on
			 * GetFeature, while typeName, featureVersion and srsName go on the Query kernel; a
			 * later row with the same id overwrites the value. Namespace rows become declarations
			 * on the root.
			 */
			private void setGetFeature() {
				Element queryFrameRoot = new Element("GetFeature");
				Element queryKernelRoot = new Element("Query");				
				Document filterDocument = null;
				boolean filterTransformation = false;
				String filterTransform = "";
				
					queryFrameRoot.setAttribute(new Attribute("service",this.service));
					queryFrameRoot.setAttribute(new Attribute("version",this.version));
					
					for (ParameterPanel param: parameter) {
						if (!param.selected.isSelected())
							continue;

						String selectedValue = param.getSelectedValue();
						if (param.isNamespace()) {
							String nsString =param.getNamespace();
							// The namespace value must read prefix=uri and is split at the first
							// =; for example, a=urn:x gives prefix a and URI urn:x.
							String prefix = nsString.substring(0,nsString.indexOf("="));
							String uri = nsString.substring(nsString.indexOf("=")+1,nsString.length());									
							
							Namespace namespace = Namespace.getNamespace(prefix,uri);
							queryFrameRoot.addNamespaceDeclaration(namespace);
						}

						
						if (param.id.getText().equalsIgnoreCase("handle"))
							queryFrameRoot.setAttribute("handle", selectedValue);
						
						if (param.id.getText().equalsIgnoreCase("resultType"))
							queryFrameRoot.setAttribute("resultType", selectedValue);
						
						if (param.id.getText().equalsIgnoreCase("outputFormat"))
							queryFrameRoot.setAttribute("outputFormat", selectedValue);
						
						if (param.id.getText().equalsIgnoreCase("maxFeatures"))
							queryFrameRoot.setAttribute("maxFeatures", selectedValue);
						
						if (param.id.getText().equalsIgnoreCase("traverseXlinkDepth"))
							queryFrameRoot.setAttribute("traverseXlinkDepth", selectedValue);
						
						if (param.id.getText().equalsIgnoreCase("traverseXlinkExpiry"))
							queryFrameRoot.setAttribute("traverseXlinkExpiry", selectedValue);								
							
						
						if (param.id.getText().equalsIgnoreCase("handle"))
							queryFrameRoot.setAttribute("handle", selectedValue);		
												
						
						if (param.id.getText().equalsIgnoreCase("typeName"))
							queryKernelRoot.setAttribute("typeName", selectedValue);

						
						if (param.id.getText().equalsIgnoreCase("featureVersion"))
							queryKernelRoot.setAttribute("featureVersion", selectedValue);

						
						if (param.id.getText().equalsIgnoreCase("srsName"))
							queryKernelRoot.setAttribute("srsName", selectedValue);

						
						// The XSLT is used only if the path names an existing file; otherwise an
						// error is printed and the filter is sent untransformed.
						if (param.id.getText().equalsIgnoreCase("FilterTransform")) {
							File xsltFile = new File(selectedValue);
							if (xsltFile.exists() && xsltFile.isFile()) {
								filterTransform=selectedValue;
								filterTransformation=true;
							} else {
								System.err.println("The xslt-file for filter-transformation doesn't exist!\nTranformation aborted...");
							}
						}
						
						// Takes the document from the filter editor; it is null until the filter
						// has been edited.
						if (param.id.getText().equalsIgnoreCase("Filter") && param instanceof FilterParameterPanel) {
							filterDocument = ((FilterParameterPanel)param).getFilterDocument();
						}
						
					}
					queryFrame.setRootElement(queryFrameRoot);
					
					// The filter is written to a temp file, transformed into a second file and
					// read back. If reading fails, doc stays null and the query carries no filter.
					// Both temp files are deleted only after a successful read.
					if (filterTransformation && filterDocument != null) {
						String befor ="./temp/filterBeforXslt.xml", after = "./temp/filterAfterXslt.xml";
						Document doc = null;
						
						XSLTConverter converter = new XSLTConverter();
						
						File tempInput = new File(befor);
						try {
							tempInput.createNewFile();
							tempInput.deleteOnExit();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						
						TransformatioMap.writeXmlFile(filterDocument, befor);
						
						converter.convert(befor, filterTransform, after);
						
						File newFilter = new File(after);
						File oldFilter = new File(befor);
						try {
							doc = new SAXBuilder().build(newFilter);
							newFilter.delete();
							oldFilter.delete();
						} catch (JDOMException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						filterDocument=doc;
					}
					
					// A copy of the filter root goes into the Query element, so the filter stays
					// for the next query.
					if (filterDocument != null && filterDocument.hasRootElement())
						queryKernelRoot.addContent((Element) filterDocument.getRootElement().clone());
					
					// The Query element is set as kernel even when it has no attributes, so every
					// built GetFeature contains one Query.
					this.queryKernel.setRootElement(queryKernelRoot);					
				}

			/**
			 * Builds a DescribeFeatureType root with namespace declarations and, if a TypeName row
			 * is selected, a TypeName kernel that holds its value; the last such row wins.
			 */
			private void setDescribeFeatureType() {
				Element root = new Element("DescribeFeatureType");
				Element typeName = null;
				
				root.setAttribute(new Attribute("service",this.service));
				root.setAttribute(new Attribute("version",this.version));
					
				for (ParameterPanel param: parameter) {
					if (!param.selected.isSelected())
						continue;

					String selectedValue = param.getSelectedValue();

					if (param.isNamespace()) {
						String nsString =param.getNamespace();
						String prefix = nsString.substring(0,nsString.indexOf("="));
						String uri = nsString.substring(nsString.indexOf("=")+1,nsString.length());
								
						
						Namespace namespace = Namespace.getNamespace(prefix,uri);
						root.addNamespaceDeclaration(namespace);
					}										
					
					if (param.id.getText().equalsIgnoreCase("TypeName")) {
						typeName= new Element("TypeName");
						typeName.setText(selectedValue);
					}
				

				}
				
				queryFrame.setRootElement(root);
				if (typeName != null)
					this.queryKernel.setRootElement(typeName);
				
			}

			/**
			 * Builds a Transaction root and one action element as kernel; the action holds the
			 * root element of the file row's document if that file loads.
			 */
			private void setTransaction() {
				// get data from the ParameterPanels			
					Element root = new Element("Transaction");
					root.addNamespaceDeclaration(Namespace.getNamespace("xlink", "http://www.w3.org/1999/xlink"));
					root.setAttribute(new Attribute("service", this.service));
					root.setAttribute(new Attribute("version", this.version));
					
					Element transactAction= null;
															
					File fileToLoad=null;			
					
					// Attributes are collected first and applied after the loop, because the
					// action element exists only once the transactionType row has been seen, and
					// that row may come after them.
					Vector<Attribute> attribs = new Vector<Attribute>();					
					
					for (ParameterPanel param: parameter) {
						if (!param.selected.isSelected())
							continue;

						String selectedValue = param.getSelectedValue();					
									
						if (param.id.getText().equalsIgnoreCase("file")) {
							fileToLoad = new File(selectedValue);
						} else {
							if (param.id.getText().equalsIgnoreCase("idgen")) {								
								attribs.add(new Attribute("idgen",selectedValue));
							} 
							
							if (param.id.getText().equalsIgnoreCase("inputFormat")) {
								attribs.add(new Attribute("inputFormat",selectedValue));
							}
							
							if (param.id.getText().equalsIgnoreCase("srsName")) {
								attribs.add(new Attribute("srsName",selectedValue));
							}
							
							if (param.id.getText().equalsIgnoreCase("handle")) {
								attribs.add(new Attribute("handle",selectedValue));
							}						
							if (param.id.getText().equalsIgnoreCase("transactionType")) {						
								// The transactionType value becomes the element name, so JDOM
								// rejects it if it is not a valid XML name.
								transactAction=new Element(selectedValue);
							}		
						}
					}// end for		
					// Without a transactionType row, the action is Insert.
					if (transactAction == null)
						transactAction = new Element("Insert");
							
					for (Attribute attr : attribs) {
						transactAction.setAttribute(attr);
						}
																					
					// The action gets the wfs namespace here, and getQueryDocument sets the
					// service namespace on it again.
					transactAction.setNamespace(Namespace.getNamespace("wfs","http://www.opengis.net/wfs"));
																				
					Document doc = null;
					if (fileToLoad != null && fileToLoad.exists() && fileToLoad.isFile()) {
						try {
							doc = new SAXBuilder().build(fileToLoad);
						} catch (JDOMException e) {
							e.printStackTrace();
						}catch (IOException e) {
							e.printStackTrace();
						}
					}
					// The loaded root is detached from its document so it can be added under the
					// action element.
					if (doc != null)
						transactAction.addContent(doc.detachRootElement());

					this.queryKernel.setRootElement(transactAction);
					
					queryFrame.setRootElement(root);

			}						
			
			/**
			 * Sets the service namespace on the frame root; for WFS and WCS it also declares xsi
			 * with a schemaLocation. It then sets the same namespace on the kernel root and moves
			 * that root under the frame root. For any other service, ns stays null and no schema
			 * attribute is added. Returns the frame, which has no root if no builder set one.
			 */
			private Document getQueryDocument() {
				if (this.queryFrame.hasRootElement()) {
					Element queryFrameRoot = this.queryFrame.getRootElement();
					
					Namespace ns = null;
					Namespace xsi = null;
					Attribute schemaAttrib = null;
				
					if (this.service.equalsIgnoreCase("WFS")) {
						ns = Namespace.getNamespace("wfs", "http://www.opengis.net/wfs");
						xsi = Namespace.getNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
						schemaAttrib = new Attribute("schemaLocation", "http://www.opengis.net/wfs ../wfs/1.1.0/WFS.xsd", xsi);
					}
					
					if (this.service.equalsIgnoreCase("WCS")) {
						ns = Namespace.getNamespace("wcs", "http://www.opengis.net/wcs");
						xsi = Namespace.getNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
						schemaAttrib = new Attribute("schemaLocation", "http://www.opengis.net/wcs ../wcs/1.0.0/WCS.xsd", xsi);
					}
					
					queryFrameRoot.setNamespace(ns);
					if (xsi != null) {
						queryFrameRoot.addNamespaceDeclaration(xsi);
						queryFrameRoot.setAttribute(schemaAttrib);
					}
					
					if (this.queryKernel.hasRootElement()) { 

						Element queryKernelRoot = this.queryKernel.getRootElement();
						
						if (this.service.equalsIgnoreCase("WFS")) {
							ns = Namespace.getNamespace("wfs", "http://www.opengis.net/wfs");
						}
						if (this.service.equalsIgnoreCase("WCS")) {
							ns = Namespace.getNamespace("wcs", "http://www.opengis.net/wcs");
						}
						
						queryKernelRoot.setNamespace(ns);
						// detachRootElement empties the kernel, so a second call adds nothing
						// more.
						queryFrameRoot.addContent(this.queryKernel.detachRootElement());
					}
				}
					
				return this.queryFrame;
			}
		}
	}

	/**
	 * Base of a parameter row: the element it edits, a checkbox for whether the row is used and a
	 * label with the id. Subclasses decide whether the row feeds the KVP string through isActive,
	 * toHTTPParameter and getNamespace, and what value RequestPOST sees through getSelectedValue.
	 * clone returns a new row over a copy of the element.
	 */
	private abstract class ParameterPanel extends JPanel {
		
		private static final long serialVersionUID = -7434059614452601904L;
		/**
		 * Checkbox changes and typed values are written into this element as a selected attribute
		 * and as value children.
		 */
		protected Element parameter; // Configuration of the parameter
		protected JCheckBox selected; // selected if the parameter is used
		protected JLabel id; // name of the parameter
		protected RequestPanel parent; // owner of the panel

		public ParameterPanel() {
			super();
		}

		/**
		 * Used as the row's entry in the clone dialog's combo box.
		 */
		public String toString() {
			return this.id.getText();
		}

		public abstract boolean isActive();

		public abstract String toHTTPParameter();

		public abstract boolean isNamespace();

		public abstract String getNamespace();
		
		public abstract ParameterPanel clone();
		
		public abstract String getSelectedValue();

	}

	/**
	 * Row for a parameter named exactly Filter: instead of a value box, it opens the filter editor
	 * and keeps the resulting document and string. It never adds to the KVP string; setGetFeature
	 * reads its document.
	 */
	private class FilterParameterPanel extends ParameterPanel {

		private static final long serialVersionUID = -7434059614452601904L;
		private JButton filterGenButton;
		/**
		 * Null until the editor has been used. The document is not stored in the configuration
		 * element, so a new or cloned row starts without a filter.
		 */
		private Document filterDocument;
		private String filterString;

		public FilterParameterPanel(RequestPanel parent, Element root) {

			super();
			this.parameter = root;
			this.parent = parent;
			this.filterDocument = null;
			this.filterString = null;
			this.setLayout(new FlowLayout());
			this.selected = new JCheckBox();
			// Only the literal true, ignoring case, restores a selected row; any other value, or
			// none, leaves the row off.
			if ((root.getAttributeValue("selected") != null) && (Boolean.parseBoolean(root.getAttributeValue("selected")))) {
				this.selected.setSelected(true);
				// a selected filter is only sent via POST
				this.parent.usePOSTradio.setSelected(true);
				this.parent.usePOSTradio.setEnabled(true);
				this.parent.useGETradio.setEnabled(false);
			}
			this.id = new JLabel(this.parameter.getAttributeValue("id"));
			this.id.setEnabled(this.selected.isSelected());
			this.filterGenButton = new JButton("EditFilter");
			this.filterGenButton.setEnabled(this.selected.isSelected());

			try {

				// If the URL label is not a valid URL, the exception is ignored and the edit
				// button gets no listener.
				final URL urlWFS = new URL(urlLabel.getText());

				this.filterGenButton.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent arg0) {
						//Edit the filter in the GUI
						FilterGenerationGUI fgg = new FilterGenerationGUI(owner, true, urlWFS, filterDocument);
						// The editor is localized like the panel and starts from the current
						// filter; the results are read after setVisible returns.
						fgg.setLocale(currentLocale);
						fgg.setVisible(true);
						try {
							//read out the filter
							filterDocument = fgg.getFilterAsDocument();
							filterString = fgg.getFilterAsString();
						} catch (ParserConfigurationException e) {
							e.printStackTrace();
						} catch (SAXException e) {
							e.printStackTrace();
						} catch (JDOMException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						// Refreshes the query and saves the configuration even when reading the
						// filter failed.
						parent.queryChanged();
					}
				});
			} catch (MalformedURLException e1) {
			}

			this.id.setPreferredSize(new Dimension((int) ((width - 50) * 0.25), 30));
			this.filterGenButton.setPreferredSize(new Dimension((int) ((width - 50) * 0.70), 30));
			this.selected.setPreferredSize(new Dimension((int) ((width - 50) * 0.05), 30));
			this.add(this.id, BorderLayout.WEST);
			this.add(this.filterGenButton, BorderLayout.CENTER);
			this.add(this.selected, BorderLayout.EAST);

			// Selecting stores selected=true, selects POST and disables GET. Clearing removes the
			// attribute and enables GET again, leaving POST selected.
			this.selected.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					if (selected.isSelected()) {
						parameter.setAttribute("selected", "true");
						parent.usePOSTradio.setSelected(true);
						parent.usePOSTradio.setEnabled(true);
						parent.useGETradio.setEnabled(false);
					} else {
						parent.useGETradio.setEnabled(true);
						parameter.removeAttribute("selected");
					}
					filterGenButton.setEnabled(selected.isSelected());
					id.setEnabled(selected.isSelected());
					parent.queryChanged();
				}
			});
		}//end constructor

		@Override
		public FilterParameterPanel clone() {
			// The copy shares the tab but not the filter document, which is not kept in the
			// element.
			return new FilterParameterPanel(this.parent, (Element) this.parameter.clone());
		}

		@Override
		public String toString() {
			return this.id.getText();
		}

		@Override
		public boolean isActive() {
			return this.selected.isSelected();
		}

		@Override
		public boolean isNamespace() {
			return false;
		}

		@Override
		public String getNamespace() {
			return null;
		}

		@Override
		public String toHTTPParameter() {
			return null;
		}

		public Document getFilterDocument() {
			return this.filterDocument;
		}

		@Override
		public String getSelectedValue() {
			return this.filterString;
		}
	}
	
	/**
	 * Row with an editable combo box filled from the element's value children. Typed values are
	 * added both to the box and to the element. A checked row contributes id=encoded value to the
	 * KVP string, or its namespace when its id is namespace.
	 */
	private class SimpleParameterPanel extends ParameterPanel {

		private static final long serialVersionUID = -7434059614452601904L;
		private JComboBox value;
		private ArrayList<String> values;

		public SimpleParameterPanel(RequestPanel parent, Element root) {

			super();
			this.parameter = root;
			this.parent = parent;
			this.setLayout(new FlowLayout());
			this.selected = new JCheckBox();
			if ((root.getAttributeValue("selected") != null) && (Boolean.parseBoolean(root.getAttributeValue("selected")))) { 
				this.selected.setSelected(true);
			}
			this.id = new JLabel(root.getAttributeValue("id"));
			this.id.setEnabled(this.selected.isSelected());
			this.value = new JComboBox();
			this.values = new ArrayList<String>();
			
			// Values are compared after trimming and each appears once; a value child carrying any
			// selected attribute becomes the selection, and the last such child wins.
			for (Object current : root.getChildren("value")) {
				
				if (!this.values.contains(((Element) current).getTextTrim())) {
					this.value.addItem(((Element) current).getTextTrim());
					this.values.add(((Element) current).getTextTrim());
				}
				
				if (((Element) current).getAttributeValue("selected") != null) {
					this.value.setSelectedItem(((Element) current).getTextTrim());
				}
			}
			
			
			this.value.setEditable(true);
												
			// Runs on selection changes and edits. A new trimmed text is added to the list, to the
			// box and as a value child of the element, and every event refreshes the query.
			this.value.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					String text = (String) value.getSelectedItem();
					if (!values.contains(text.trim())) {
						values.add(text.trim());
						value.addItem(text.trim());
						value.setSelectedItem(text.trim());
						Element newbi = new Element("value");
						newbi.setText(text.trim());
						parameter.addContent(newbi);
					}
					parent.queryChanged();
				}
			});
				
			this.value.setEnabled(this.selected.isSelected());
			this.id.setPreferredSize(new Dimension((int) ((width - 50) * 0.25), 30));
			this.value.setPreferredSize(new Dimension((int) ((width - 50) * 0.70), 30));
			this.selected.setPreferredSize(new Dimension((int) ((width - 50) * 0.05), 30));
			this.add(this.id, BorderLayout.WEST);
			this.add(this.value, BorderLayout.CENTER);
			this.add(this.selected, BorderLayout.EAST);			
			
			if (parameter.getAttributeValue("id").equals("Filter")) {

				final JButton filterGenButton = new JButton("GenFilter");

				try {

					final URL urlWFS = new URL(urlLabel.getText());


					filterGenButton.addActionListener(new ActionListener() {

						@Override
						public void actionPerformed(ActionEvent arg0) {
							try {
								//Generate Filter from GUI
								FilterGenerationGUI fgg = new FilterGenerationGUI(owner , true, urlWFS);
								fgg.setVisible(true);
								//read out the filter value
								String filterString = "("+fgg.getFilterAsString()+")";
								//set filter as value and change selection accordingly
								value.addItem(filterString);
								value.setSelectedItem(filterString);
								parent.queryChanged();
							} catch (ParserConfigurationException e1) {
								e1.printStackTrace();
							} catch (SAXException e1) {
								e1.printStackTrace();
							} catch (IOException e1) {
								e1.printStackTrace();
							} catch (JDOMException e1) {
								e1.printStackTrace();
							}
						}
					});				
				} catch (MalformedURLException e) {					
				}				
			}
			
			// Checking or clearing the row writes or removes selected on the element and enables
			// the value box and label to match.
			this.selected.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					if (selected.isSelected()) {
						parameter.setAttribute("selected", "true");
					} else {
						parameter.removeAttribute("selected");
					}
					value.setEnabled(selected.isSelected());
					id.setEnabled(selected.isSelected());
					parent.queryChanged();
				}
			});				
		}//end constructor

		public ParameterPanel clone() {
			return new SimpleParameterPanel(this.parent, (Element) this.parameter.clone());
		}

		public String toString() {
			return this.id.getText();
		}

		/**
		 * A row without any stored values never counts as active, even when checked.
		 */
		public boolean isActive() {
			if (this.values.isEmpty())
				return false;
			return this.selected.isSelected();
		}

		/**
		 * The id stays as it is and the value is URL-encoded in UTF-8, so a:b becomes a%3Ab and a
		 * space becomes +.
		 */
		public String toHTTPParameter() {
			return this.id.getText() + "=" + URLEncoder.encode(String.valueOf(this.value.getSelectedItem()), StandardCharsets.UTF_8);
		}

		public boolean isNamespace() {
			return this.id.getText().equalsIgnoreCase("namespace");
		}
		
		/**
		 * Accepts either xmlns(prefix=uri) or a bare prefix=uri and returns prefix=uri; xmlns(a=u)
		 * gives a=u. The text between the first ( and the first ) is taken.
		 */
		public String getNamespace() {
			if (this.isNamespace()){
				String ns =this.value.getSelectedItem().toString();
				if (ns.contains("(")&& ns.contains(")")){
					return ns.substring(ns.indexOf("(")+1, ns.indexOf(")"));
				} else {
					return ns;
				}
			}else {
				return null;
			}
		}
		
		@Override
		public String getSelectedValue() {
			if (this.value.getSelectedItem()!=null)
				return this.value.getSelectedItem().toString();
			else
				return null;
		}
	}
		
	/**
	 * Row for parameters named file or FilterTransform: an editable combo box of paths with an
	 * open button. isActive always returns false, so the row never adds to the KVP string;
	 * RequestPOST reads its path through getSelectedValue.
	 */
	private class FileParameterPanel extends ParameterPanel {

			private JButton fileChooserButton;
			private JComboBox value;
			private ArrayList<String> values;
			private JPanel fileChoosePanel;			
			private static final long serialVersionUID = 6374221234811632187L;
			
			public FileParameterPanel(RequestPanel parent, Element root) {
				
				super();
				this.parameter = root;
				this.parent = parent;
				this.fileChoosePanel = new JPanel();
				this.value = new JComboBox();
				this.values = new ArrayList<String>();
				
				// Every value child is added, and any child with a selected attribute becomes the
				// selection.
				for (Object current : root.getChildren("value")) {
					this.value.addItem(((Element) current).getTextTrim());
					this.values.add(((Element) current).getTextTrim());
					if (((Element) current).getAttributeValue("selected") != null) {
						this.value.setSelectedItem(((Element) current).getTextTrim());
					}
				}
				
				this.value.setEditable(true);
				this.value.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent ae) {
						String text = (String) value.getSelectedItem();
						if (!values.contains(text.trim())) {
							values.add(text.trim());
							value.addItem(text.trim());
							value.setSelectedItem(text.trim());
							Element newbi = new Element("value");
							newbi.setText(text.trim());
							parameter.addContent(newbi);
							fileChoosePanel.validate();
						}
						parent.queryChanged();
					}
				});
				
				this.setLayout(new FlowLayout());
				this.fileChoosePanel.setLayout(new BorderLayout());
				this.selected = new JCheckBox();
				if ((root.getAttributeValue("selected") != null) && (Boolean.parseBoolean(root.getAttributeValue("selected")))) {
					this.selected.setSelected(true);
				}						
				
			// The listener uses fileChooserButton, which is assigned further down; the listener
			// only runs on a click, after the constructor has finished.
			this.selected.addActionListener(new ActionListener() {
					
					@Override
					public void actionPerformed(ActionEvent arg0) {
						if (selected.isSelected()) {
							parameter.setAttribute("selected", "true");
							fileChooserButton.setEnabled(true);
						} else {
							parameter.removeAttribute("selected");
							fileChooserButton.setEnabled(false);
						}
						value.setEnabled(selected.isSelected());
						id.setEnabled(selected.isSelected());
						parent.queryChanged();
					}

				});//end action listener
				
				this.value.setEnabled(this.selected.isSelected());
				
				this.id = new JLabel(root.getAttributeValue("id"));
				this.id.setEnabled(this.selected.isSelected());
				
				this.fileChooserButton = new JButton("open");
				this.fileChooserButton.setEnabled(this.selected.isSelected());
				// The chosen file path is added to the combo box; selecting it triggers the box's
				// own listener, which records the path in values and in the element.
				this.fileChooserButton.addActionListener(new FileButtonListener("open file", this.value, this));
				
				this.fileChoosePanel.add(this.value, BorderLayout.CENTER);
				this.fileChoosePanel.add(this.fileChooserButton, BorderLayout.EAST);
								
				this.id.setPreferredSize(new Dimension((int) ((width - 50) * 0.25), 30));
				this.fileChoosePanel.setPreferredSize(new Dimension((int) ((width - 50) * 0.70), 30));
				this.selected.setPreferredSize(new Dimension((int) ((width - 50) * 0.05), 30));
				
				this.add(this.id, BorderLayout.WEST);
				this.add(this.fileChoosePanel, BorderLayout.CENTER);
				this.add(this.selected, BorderLayout.EAST);	
				
				
			}

			@Override
			public boolean isActive() {
				return false;
			}

			@Override
			public String toHTTPParameter() {
				return null;
			}

			@Override
			public boolean isNamespace() {
				return false;
			}

			@Override
			public String getNamespace() {
				return null;
			}

			@Override
			public ParameterPanel clone() {
				return new FileParameterPanel(this.parent, (Element) this.parameter.clone());
			}
			
			@Override
			public String getSelectedValue() {
				if (this.value.getSelectedItem()!=null)
					return this.value.getSelectedItem().toString();
				else
					return null;
			}
		}
	
	/**
	 * Opens a file chooser filtered to xml files and puts the chosen path into the target combo
	 * box. The chooser is made on the first click and reused, so its starting file comes only from
	 * the selection at that first click.
	 */
	private class FileButtonListener implements ActionListener {

		private JComboBox target;
		private JFileChooser search;
		private Component ownerComponent;

		public FileButtonListener(String title, JComboBox target, Component owner) {
			this.target = target;
			this.ownerComponent = owner;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (this.search == null) {
				this.search = new JFileChooser();

				this.search.setMultiSelectionEnabled(false);
				this.search.setFileSelectionMode(JFileChooser.FILES_ONLY);
				if (this.target.getSelectedItem() != null) {
					this.search.setSelectedFile(new File(this.target.getSelectedItem().toString()));
				}
				this.search.setFileFilter(new GenericFileFilter("xml"));
			}
			// Cancelling leaves the combo box unchanged.
			if (this.search.showOpenDialog(this.ownerComponent) == JFileChooser.APPROVE_OPTION) {				
				this.target.addItem(this.search.getSelectedFile().toString());
				this.target.setSelectedItem(this.search.getSelectedFile().toString());
			}
		}
	}
}
