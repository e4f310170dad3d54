/*
 * Non-modal dialog that keeps a list of configured OGC web services, backed by an XML
 * configuration file whose root holds one 'ows' element per service. The constructor loads the
 * file and builds a WebServicePanel for each 'ows' element, and selecting a list entry shows that
 * panel in the centre. Creating a service fetches its capabilities through CapabilitiesLoader,
 * trying GET and then POST. The response is run through an XSLT chosen by service and version, and
 * the transformed element is added to the panel list and the configuration before saving.
 * serverPanels, the JList data and the configuration children are kept in step by each add and
 * remove method.
 */
package solbelor.plugin.importer.webservice;

import solbelor.i18n.CustomClassLoader;
import solbelor.plugin.AbstractSceneImporter;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.adapters.XercesDOMAdapter;
import org.jdom.input.DOMBuilder;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import sondermann.xslt.XSLTConverter;
import sondermann.xslt.gui.TransformatioMap;

public class MainDialog extends JDialog {
	private static final long serialVersionUID = 3542587162224844503L;
	private static final Logger log = Logger.getLogger(MainDialog.class.getPackage().getName());
	private static final String RessourceLocation = "config.i18n.MainDialog.labels";
	/**
	 * Loaded by setLocale. It stays null until then, or when no bundle is found, and in that case
	 * updateLabels does nothing.
	 */
	private ResourceBundle localizedLabels;
	/**
	 * Choices offered in the create dialog; getServiceFromCaps accepts the same three names.
	 */
	private static final String[] serviceTypes = { "WCS", "WFS", "CQS" };

	/**
	 * In-memory copy of the config file; saveConfig writes this whole document back.
	 */
	private Document configuration;

	private JList serverList;
	/**
	 * Kept in the same order as the JList data, so a selected index in serverList is also an index
	 * here.
	 */
	private List<WebServicePanel> serverPanels;
	private QueryHandler asi;
	/**
	 * Panel currently shown in the dialog's centre, swapped by the list selection listener.
	 */
	private JPanel currentServer;
	/**
	 * Set only at the end of the constructor, so setLocale updates labels only once the components
	 * exist.
	 */
	private boolean initialized = false;
	private JButton create;
	private TitledBorder serverBorder;
	private TitledBorder idBorder;
	private TitledBorder urlBorder;
	private TitledBorder serviceBorder;
	/**
	 * Title of the create confirm dialog, replaced by updateLabels when a bundle is loaded.
	 */
	private String createText = "create new webservice";
	private String configFileUrl;

	public MainDialog(QueryHandler asi, String config) throws HeadlessException, IOException {
		super(((AbstractSceneImporter) asi).getSolbelor(), "WebService Client PlugIn", false);

		log.info("Creating webservice-dialog from config-file " + config);
		this.asi = asi;
		configFileUrl = config;

		// Test if tempDirectory exists, if not, create it
		File tempDirectory = new File("temp");
		// The 'temp' directory is relative to the working directory and holds the temporary files
		// whose paths enrichWebServiceFromCapabilities builds.
		if (!tempDirectory.exists() || !tempDirectory.isDirectory()) {
			tempDirectory.mkdir();
			log.info("tempDirectory: '" + tempDirectory.getAbsolutePath() + "' created!");
		}

		currentServer = null;

		try {
			// A missing file gives an empty configuration, which the first save writes; other read
			// errors are rethrown, so the unreadable file is not overwritten.
			configuration = new DOMBuilder().build(new XercesDOMAdapter().getDocument(new FileInputStream(config),
					false));
		} catch (FileNotFoundException e) {
			log.warning("Config-file " + config + " couldn't be found.");
			e.printStackTrace();
			configuration = new Document(new Element("webservices"));
		} catch (IOException e) {
			log.warning("Error reading config-file " + config);
			throw e;
		} catch (JDOMException e) {
			log.warning("Error parsing config-file " + config);
			// Parse errors are wrapped so that callers deal with a single IOException for any
			// config-file problem other than a missing file.
			throw new IOException("Error parsing config-file " + config, e);
		}

		create = new JButton("new webservice");

		this.setLayout(new BorderLayout());

		JPanel leftPanel = new JPanel(new BorderLayout());

		JScrollPane scrollPane = new JScrollPane(serverList = new JList());
		serverBorder = new TitledBorder("server");
		scrollPane.setBorder(serverBorder);

		leftPanel.add(scrollPane, BorderLayout.CENTER);
		leftPanel.add(create, BorderLayout.SOUTH);
		this.add(leftPanel, BorderLayout.WEST);

		serverPanels = new ArrayList<WebServicePanel>();

		// Only direct 'ows' children of the root become panels; other children stay in the
		// document and are saved unchanged.
		for (Object current : configuration.getRootElement().getChildren("ows")) {
			serverPanels.add(new WebServicePanel(this, asi, (Element) current));
		}

		serverList.setListData(serverPanels.toArray());
		serverList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		serverList.addListSelectionListener(new ListSelectionListener() {

			public void valueChanged(ListSelectionEvent event) {
				// An event with no selected value leaves the currently shown panel in place.
				if (MainDialog.this.serverList.getSelectedValue() == null) {
					return;
				}
				if (MainDialog.this.currentServer != null) {
					MainDialog.this.remove(MainDialog.this.currentServer);
				}
				// The list entries are the WebServicePanel objects themselves, so the selected
				// value is the panel to show.
				MainDialog.this.currentServer = (JPanel) MainDialog.this.serverList.getSelectedValue();

				if (MainDialog.this.currentServer != null) {
					MainDialog.this.add(MainDialog.this.currentServer, BorderLayout.CENTER);
					// pack resizes the dialog to the preferred size of the newly shown panel.
					MainDialog.this.pack();
					MainDialog.this.repaint();
				}
			}
		});

		idBorder = new TitledBorder("id");
		urlBorder = new TitledBorder("url");
		serviceBorder = new TitledBorder("service");

		create.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent event) {
				JPanel panel = new JPanel(new GridLayout(3, 1));
				JTextField id = new JTextField("WebService");
				JTextField url = new JTextField("http://");
				JComboBox service = new JComboBox();

				for (String s : serviceTypes) {
					service.addItem(s);
				}

				id.setBorder(idBorder);
				url.setBorder(urlBorder);
				service.setBorder(serviceBorder);

				panel.add(id);
				panel.add(url);
				panel.add(service);

				// Only YES creates the service. createServer already saves on success, and the
				// following saveConfig writes the file again either way.
				if (JOptionPane.showConfirmDialog(MainDialog.this, panel, createText, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
					MainDialog.this.createServer(id.getText(), url.getText(), service.getSelectedItem().toString());
					MainDialog.this.saveConfig();
				}
			}
		});

		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				super.windowClosed(e);
				// Closing only hides the dialog, so its panels and configuration survive until it
				// is shown again.
				MainDialog.this.setVisible(false);
			}

			@Override
			public void windowClosing(WindowEvent e) {
				super.windowClosing(e);
				MainDialog.this.setVisible(false);
			}
		});

		pack();
		initialized = true;
	}

	/**
	 * Remove an already existing webservice
	 * 
	 * @param webservice WebServicePanel
	 */
	public void removeWebServiceFromList(WebServicePanel webservice) {
		log.fine("Removing webservice " + webservice.getId());

		// Removes both the panel and its 'ows' element. Nothing is written to the file here, so
		// the removal persists only with the next saveConfig call.
		serverPanels.remove(webservice);
		serverList.removeAll();
		serverList.setListData(serverPanels.toArray());
		configuration.getRootElement().removeContent(webservice.getRoot());
	}

	/**
	 * Add a server which could not be updated properly. Server will be added with an
	 * update-tag and should be updated later
	 * 
	 * @param wspanel WebServicePanel
	 */
	public void addUpdateFailedServer(WebServicePanel wspanel) {

		Element wsRoot = wspanel.getRoot();
		// An existing update element is expected to hold success and date children, as written
		// here and by createServer; only their text is replaced.
		Element update = wsRoot.getChild("update");

		if (update != null) {

			update.getChild("success").setText("false");
			update.getChild("date").setText(new Date().toString());

		} else {

			// Otherwise builds <update><success>false</success><date>…</date></update>, the same
			// shape createServer writes with true. The date is Date.toString() text.
			update = new Element("update");

			Element successEl = new Element("success");
			successEl.addContent("false");

			Element date = new Element("date");
			date.addContent(new Date().toString());

			update.addContent(successEl);
			update.addContent(date);

			wsRoot.addContent(update);
		}

		// A new panel is built over the same root element, so the panel passed in is not the one
		// that ends up in the list.
		wspanel = new WebServicePanel(this, asi, wspanel.getRoot());

		serverPanels.add(wspanel);
		serverList.setListData(serverPanels.toArray());
		serverList.setSelectedValue(wspanel, true);
		// JDOM accepts the element only if it has no parent yet, so wsRoot must not be attached to
		// another document when this is called.
		configuration.getRootElement().addContent(wspanel.getRoot());
		saveConfig();
	}

	/**
	 * Creates new server and adds an update tag with success = true
	 * 
	 * @param id String
	 * @param url String
	 * @param service String
	 * @return true if server could be created successfully
	 */
	public boolean createServer(String id, String url, String service) {
		// Builds a temporary <ows id=…><url/><service/></ows> element used only as input to
		// enrichWebServiceFromCapabilities; the element returned from there replaces it.
		Element server = new Element("ows");
		server.setAttribute("id", id);

		Element store;
		server.addContent(store = new Element("url"));
		store.setText(url);

		server.addContent(store = new Element("service"));
		store.setText(service);

		// null means neither GET nor POST gave a recognised service and version, or a read or
		// transform step failed. Nothing is added in that case.
		server = enrichWebServiceFromCapabilities(server, true);

		if (server == null) {
			return false;
		}

		// add update element
		Element update = new Element("update");

		Element successEl = new Element("success");
		successEl.addContent("true");

		Element date = new Element("date");
		date.addContent(new Date().toString());

		update.addContent(successEl);
		update.addContent(date);

		server.addContent(update);

		WebServicePanel webservice;
		// The panel list, JList data and configuration are updated together, and then the file is
		// saved, so the new service is kept across restarts.
		serverPanels.add(webservice = new WebServicePanel(this, asi, server));
		serverList.setListData(serverPanels.toArray());
		serverList.setSelectedValue(webservice, true);

		configuration.getRootElement().addContent(server);
		saveConfig();
		return true;
	}

	/**
	 * Creates new server and adds an update tag with success = true
	 * 
	 * @param id String
	 * @param url String
	 * @param service String
	 * @param version String
	 * @return true if server could be created successfully
	 */
	public boolean createServer(String id, String url, String service, String version) {
		Element server = new Element("ows");
		server.setAttribute("id", id);

		Element store;
		server.addContent(store = new Element("url"));
		store.setText(url);

		server.addContent(store = new Element("service"));
		store.setText(service);

		// The version child is only part of the input. enrichWebServiceFromCapabilities carries
		// over just the url element and the id attribute, so it does not appear in the stored
		// element.
		server.addContent(store = new Element("version"));
		store.setText(version);

		// From here on the flow is the same as in the three-argument form.
		server = enrichWebServiceFromCapabilities(server, true);

		if (server == null) {
			return false;
		}

		// add update element
		Element update = new Element("update");

		Element successEl = new Element("success");
		successEl.addContent("true");

		Element date = new Element("date");
		date.addContent(new Date().toString());

		update.addContent(successEl);
		update.addContent(date);

		server.addContent(update);

		WebServicePanel webservice;
		serverPanels.add(webservice = new WebServicePanel(this, asi, server));
		serverList.setListData(serverPanels.toArray());
		serverList.setSelectedValue(webservice, true);

		configuration.getRootElement().addContent(server);
		saveConfig();
		return true;
	}

	/**
	 * Stores the current configuration to the config file
	 */
	public void saveConfig() {
		try {
			XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat().setEncoding("ISO-8859-1"));
			// Overwrites the whole file from configuration, and finally closes the stream even
			// when writing fails. An I/O error is only printed, so callers cannot tell that the
			// save failed.
			OutputStream writer = new FileOutputStream(configFileUrl);
			try {
				outputter.output(configuration, writer);
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Nimmt ein (temporäres) Element und ergänzt es um Capabilities-Infos. Bei erfolgreicher Ergänzung wird ein neues
	 * Element mit url-Element und id-Attribut des ursprünglichen Elements zurückgegeben, sonst null.
	 * 
	 * @param owsElement child of root ws
	 */
	private Element enrichWebServiceFromCapabilities(Element owsElement, boolean addVersion) {

		if (owsElement == null) {
			log.warning("owsElement == null");
			return null;
		}

		URL urlU;
		String serviceU;
		urlU = null;
		serviceU = null;

		try {
			// The url text is trimmed but the service text is not. A malformed url goes to the
			// MalformedURLException branch and yields a null result.
			urlU = new URL(owsElement.getChildTextTrim("url"));
			serviceU = owsElement.getChildText("service");

			log.fine("Enrich " + owsElement.getAttributeValue("id") + " URL: " + urlU);
			// Existing request children are dropped before the capabilities are fetched.
			owsElement.removeChildren("request");

			// url and id are detached here because they are reattached to the transformed root at
			// the end. After a failed fetch, the input element no longer has them.
			Element urlElement = (Element) getElementByLocalName(owsElement, "url").detach();
			Attribute idAttrib = owsElement.getAttribute("id").detach();

			Document capsGET = null;
			Document capsPOST = null;

			// GET-Anfrage schicken
			capsGET = CapabilitiesLoader.doGET(urlU, serviceU, this);
			Document caps = capsGET;
			// A document counts as usable only when both a known service name and a known version
			// are found. A null document from the loader gives null for both.
			String service = getServiceFromCaps(caps);
			String version = getVersionFromCaps(caps);

			if (service == null || version == null) {
				log.fine("GetCapabilities with GET not successful, trying POST now!");
				// GET fehlgeschlagen! => POST-Anfrage schicken
				capsPOST = CapabilitiesLoader.doPOST(urlU, serviceU, this);
				caps = capsPOST;
				service = getServiceFromCaps(caps);
				version = getVersionFromCaps(caps);
			}

			if (service == null || version == null) {
				System.err.println("ERROR: No service available under this url:" + urlU.toString());
				log.info("GetCapabilities with neither GET nor POST successful! \r\n" + "No service available at: "
						+ urlU.toString());

				return null;
			} else {
				// The stylesheet is picked by the detected service and version; for example, WFS
				// and 1.1.0 give xslt/webservice/capsWFS1.1.0.xslt, relative to the working
				// directory.
				String xslt = "xslt/webservice/caps" + service + version + ".xslt";
				String xmlIn = "temp/" + "capstemp" + ".xml";
				// Every call reuses the same fixed temp file names, and both files are deleted
				// once the converted result has been parsed.
				String xmlOut = "temp/" + "webservicetemp" + ".xml";

				// The converter is given the input path, the stylesheet path and the output path,
				// and the output file is then parsed back into a document.
				TransformatioMap.writeXmlFile(caps, xmlIn);
				new XSLTConverter().convert(xmlIn, xslt, xmlOut);

				Document doc = new SAXBuilder().build(xmlOut);

				// delete temp-files that were created by the converter
				File file = new File(xmlIn);
				file.delete();
				File file2 = new File(xmlOut);
				file2.delete();

				// The transformed root becomes the new service element. Detaching it frees it to
				// be added to the configuration later.
				Element newRoot = doc.detachRootElement();
				newRoot.addContent(urlElement);
				newRoot.setAttribute(idAttrib);

				return newRoot;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (JDOMException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Any URL, parse or I/O error ends here with null, which createServer treats the same as
		// no service found.
		return null;
	}

	/**
	 * Returns the first value equal to 1.0.0 or 1.1.0 from three places checked in order: the
	 * root's version attribute, ServiceIdentification/ServiceTypeVersion, and the Service
	 * element's version attribute. Any other value is ignored and gives null. Unlike the search in
	 * getServiceFromCaps, these getChild lookups match only direct children without a namespace.
	 */
	private String getVersionFromCaps(Document caps) {
		if (caps == null) {
			return null;
		}
		String version = null;
		Collection<String> versions = new Vector<String>();
		versions.add("1.0.0");
		versions.add("1.1.0");
		Element root = caps.getRootElement();

		// In WFS 1.0.0 the version is an attribute of the root element
		version = root.getAttributeValue("version");

		if (versions.contains(version)) {
			return version;
		}

		// In WFS 1.1.0 the version is stored in the element ServiceTypeVersion
		Element sID = root.getChild("ServiceIdentification");

		if (sID != null) {
			version = sID.getChild("ServiceTypeVersion").getValue();

			if (versions.contains(version)) {
				return version;
			}
		}

		// in WCS 1.0.0 the version is an attribute of the Element 'Service'
		sID = root.getChild("Service");

		if (sID != null) {

			version = sID.getAttributeValue("version");

			if (versions.contains(version)) {
				return version;
			}
		}

		return null;
	}

	/**
	 * Tries three sources for WFS, WCS or CQS and returns the first match, else null: the
	 * ServiceType under the first ServiceIdentification found anywhere (names compared
	 * case-insensitively), the root name before its first underscore, and the last path segment of
	 * a schemaLocation attribute.
	 */
	private String getServiceFromCaps(Document caps) {
		if (caps == null) {
			return null;
		}

		String service = null;
		Vector<String> services = new Vector<String>();
		services.add("WFS");
		services.add("WCS");
		services.add("CQS");
		Element root = caps.getRootElement();

		/* Check for ServiceIdentification-Tag
		 */
		Element sID = getElementByLocalName(root, "ServiceIdentification");
		if (sID != null) {

			Element sT = getElementByLocalName(sID, "ServiceType");
			service = sT.getValue();
			if (services.contains(service)) {
				return service;
			}
		}

		/* Check for service name in root element tag
		 */
		int unterstrich = 0;
		// For a root named WFS_Capabilities the prefix is WFS. A name with no underscore, or one
		// starting with it, leaves service at the earlier rejected value or null, so the check
		// below fails.
		unterstrich = root.getName().indexOf("_");
		if (unterstrich > 0) {
			service = root.getName().substring(0, unterstrich);
		}

		if (services.contains(service)) {
			return service;
		}

		/* Check for schemaLocation
		 */
		List<?> attrList = root.getAttributes();

		// Attributes are matched by local name, so a prefixed xsi:schemaLocation counts.
		for (Object attr : attrList) {
			Attribute attribute = (Attribute) attr;
			if (attribute.getName().equals("schemaLocation")) {

				// Takes the text between the last '/' and the last '.', upper-cased; for example,
				// '…/wcs.xsd' gives WCS. When the last '.' comes before the last '/', everything
				// after the '/' is used instead.
				int start = attribute.getValue().lastIndexOf("/") + 1;
				int end = attribute.getValue().lastIndexOf(".");

				if (start < end) {
					service = attribute.getValue().substring(start, end).toUpperCase();
				} else {
					service = attribute.getValue().substring(start).toUpperCase();
				}
				if (services.contains(service)) {
					return service;
				}
			}
		}

		return null;
	}

	/**
	 * Gibt den obersten Knoten des Elements zurück, das gefragt wurde (fast wie XPath: //BLA ) Suche rekursiv die
	 * unterstellten Ebenen des gegebenen Knotens (startNode) ab und gebe das erste Element zurück, das auf den
	 * gegebenen Namen (localName, ohne Beachtung der Groß-/Kleinschreibung) passt.
	 * 
	 * @param startNode von wo aus soll die Suche gestartet werden?
	 * @param localName welches Element (lokaler Namen ohne Namesräume) wird gesucht?
	 */
	public Element getElementByLocalName(Element startNode, final String localName) {
		String name = startNode.getName();
		boolean isName = name.equalsIgnoreCase(localName);
		if (isName) {
			return startNode;
		}

		// Depth-first in document order: the whole subtree of an earlier child is searched before
		// a later sibling. Namespaces play no part, since only local names are compared.
		for (Iterator<?> children = startNode.getChildren().iterator(); children.hasNext();) {
			Element el = (Element) children.next();
			el = getElementByLocalName(el, localName);
			if (el != null) {
				return el;
			}
		}
		return null;
	}

	public String getActiveService() {
		// serverPanels shares the JList order, so the selected index picks the matching panel.
		// This requires an entry to be selected.
		return serverPanels.get(serverList.getSelectedIndex()).getService();
	}

	/**
	 * Applies the bundle's texts to the title, button, create-dialog title and the four borders. A
	 * missing key stops at that key, so labels before it are updated and later ones keep their old
	 * text.
	 */
	private void updateLabels() {
		if (localizedLabels != null) {
			try {
				setTitle(localizedLabels.getString("title"));
				create.setText(localizedLabels.getString("create_new"));
				createText = localizedLabels.getString("create_new");
				serverBorder.setTitle(localizedLabels.getString("server"));
				idBorder.setTitle(localizedLabels.getString("id"));
				urlBorder.setTitle(localizedLabels.getString("url"));
				serviceBorder.setTitle(localizedLabels.getString("service"));
			} catch (MissingResourceException e) {
				log.warning("There are missing translations. Check " + RessourceLocation + " for key " + e.getKey());
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setLocale(Locale locale) {
		super.setLocale(locale);

		try {
			// CustomClassLoader is used to find the bundle. If no bundle is found, localizedLabels
			// keeps its previous value.
			localizedLabels = ResourceBundle.getBundle(RessourceLocation, locale, CustomClassLoader.getInstance());
		} catch (MissingResourceException e) {
			log.warning("Can't find Ressource for: " + RessourceLocation);
			e.printStackTrace();
		}

		// Before the constructor finishes, only the bundle is loaded; labels and panel locales are
		// applied on the next setLocale call.
		if (initialized) {
			updateLabels();
			for (WebServicePanel server : serverPanels) {
				server.setLocale(locale);
			}
			this.repaint();
			this.pack();
		}
	}
}
