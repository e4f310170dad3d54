/*
 * Lets the user query web services and loads their responses into the scene. buildScene opens a
 * MainDialog, which calls back consume or consumeXML with a query, a display mode and a target
 * file. Those calls start a ServiceStreamReader, which is watched by a TrackingDialog and handed
 * this object as its handler. showResponse or showException then closes the tracking dialog, and
 * the stored mode chooses one of three outcomes: a success message, loading the data (GML through
 * GmlMultiSceneImporter, TIFF through TiffDirectLoad), or an XML viewer with save buttons. The vis
 * and target fields carry state from the start of a request to its callback, so a new request
 * overwrites them.
 */
package solbelor.plugin.importer;

import solbelor.gui.tracking.TrackingDialog;
import solbelor.i18n.CustomClassLoader;
import solbelor.logging.Watchable;
import solbelor.plugin.AbstractSceneImporter;
import solbelor.plugin.importer.tiff.TiffDirectLoad;
import solbelor.plugin.importer.webservice.MainDialog;
import solbelor.plugin.importer.webservice.QueryHandler;
import solbelor.plugin.importer.webservice.ResponseHandler;
import solbelor.plugin.importer.webservice.ServiceStreamReader;

import igg.solbelor.extension.gml.GmlMultiSceneImporter;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jdom.Document;
import org.jdom.input.DOMBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.w3c.dom.NodeList;

import tool.fileFilter.GenericFileFilter;
import tool.viewer.DOMViewer;

public class WebServiceImporter extends AbstractSceneImporter implements QueryHandler, ResponseHandler, Watchable {
	
	/**
	 * The logger is named after the package, not the class, so these warnings appear under the
	 * package's logger.
	 */
	private static final Logger log = Logger.getLogger(WebServiceImporter.class.getPackage().getName());
	
	/**
	 * Base name of the bundle that setLocale loads through CustomClassLoader; updateLabels also
	 * quotes it in warnings.
	 */
	private static final String RessourceLocation = "config.i18n.WebServiceImporter.labels";
	
	/**
	 * Stays null until setLocale loads a bundle; updateLabels does nothing while it is null.
	 */
	private ResourceBundle localizedLabels;
	
	/**
	 * Created on the first buildScene and reused afterwards. showResponse uses it as the parent of
	 * its message and visualize reads its active service, so both need buildScene to have run
	 * first.
	 */
	private MainDialog dialog;
	
	/**
	 * Set only while a request is pending; showResponse and showException hide it and clear it.
	 */
	private TrackingDialog trackingDialog;
	
	/**
	 * Kept so that a dialog created later in buildScene gets the locale set before it existed.
	 */
	private Locale currentLocale = Locale.getDefault();
	
	private String description = "gain access to webservices like WFS and WCS";
	
	private String simpleName = "webservice client";
	
	/**
	 * English defaults that updateLabels replaces; showResponse appends the target's absolute path
	 * and a closing quote to responseDialogMessage.
	 */
	private String 
			trackingDialogTitle = "WS - process query", 
			trackingDialogMessage = "", 
			responseDialogTitle = "Solbelor Info",
			responseDialogMessage = "Data successfully written to \n\"",
			xmlDialogTitle = "received service response",
			saveText = "save", 
			saveAndShowText = "save & show",
			cancelText = "cancel";
	
	/**
	 * Display mode of the last request: -1 shows only a message, 1 loads the data, and any other
	 * value (including the default 0) opens the XML viewer.
	 */
	private int vis = 0;
	
	private File target = null;
	
	protected void buildScene() throws IOException, URISyntaxException {
		if(dialog == null) {
			dialog = new MainDialog(this, "./config/ows/webservice.xml");
			dialog.setLocale(currentLocale);
		}
		dialog.setVisible(true);
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public GenericFileFilter getImportFilter() {
		return null;
	}

	@Override
	public String getSimpleName() {
		return simpleName;
	}

	/**
	 * Runs a request given as a full URL. vis and target must be stored before the reader starts
	 * because showResponse reads them later. For a malformed URL only a stack trace is printed: no
	 * tracking dialog opens and no callback follows.
	 */
	public void consume(String query, int vis, File target) {
		this.vis = vis;
		this.target = target;
		if(target == null) {
			log.warning("target-filename is null. \n Using 'temp/tempFileNoType' instead.");
			this.target = new File("temp/tempFileNoType");
		}
		
		try {
			URL server = new URL(query);
			// The reader gets this.target, so the fallback path is used when no target was given.
			ServiceStreamReader ssr = new ServiceStreamReader(dialog, this, server, this.target.toString());
			
			// trackingDialog must be assigned before ssr.start(), because showResponse and
			// showException close it only when the field is set.
			trackingDialog = new TrackingDialog(getSolbelor() );
			trackingDialog.applyProcess(ssr);
			trackingDialog.startTimer();
			trackingDialog.setVisible(true);
			
			ssr.start();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same flow as consume, except that the request is a JDOM document sent to serveraddress
	 * instead of a query URL.
	 */
	public void consumeXML(String serveraddress, Document query, int vis, File target) {
		this.vis = vis;
		this.target = target;
		if(target == null) {
			log.warning("target-filename is null. \n Using 'temp/tempFileNoType' instead.");
			this.target = new File("temp/tempFileNoType");
		}
		
		try {
			URL server = new URL(serveraddress);
			ServiceStreamReader ssr = new ServiceStreamReader(dialog, this, server, query, this.target.toString());
			
			trackingDialog = new TrackingDialog(getSolbelor() );
			trackingDialog.applyProcess(ssr);
			trackingDialog.startTimer();
			trackingDialog.setVisible(true);
			
			ssr.start();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	public void showResponse(org.w3c.dom.Document doc) {
		if(trackingDialog != null) {
			trackingDialog.stopTimer();
			trackingDialog.setVisible(false);
			trackingDialog = null;
		}
		switch(vis) {
			case -1: {
				// For example, target /data/out.xml gives "Data successfully written to" plus a
				// line break and "/data/out.xml" !, in quotes.
				JOptionPane.showMessageDialog(dialog.getComponent(0), responseDialogMessage + target.getAbsolutePath()+"\" !", responseDialogTitle, JOptionPane.INFORMATION_MESSAGE);
			}; break;
			case 1: {
				// service exceptions are shown as XML instead of being visualized
				if(isServiceException(doc)) {
					showXML(doc);
				}
				else {
					visualize(doc);
				}
			}; break;
			default: showXML(doc);
		}
	}

	/**
	 * The Throwable itself is the message object, so the dialog shows its string form, and reason
	 * becomes the title.
	 */
	public void showException(String reason, Throwable stack) {
		if(trackingDialog != null) {
			trackingDialog.stopTimer();
			trackingDialog.setVisible(false);
			trackingDialog = null;
		}
		JOptionPane.showMessageDialog(getSolbelor(),
			stack ,
			reason,
			JOptionPane.ERROR_MESSAGE);
	}
	
	/**
	 * Settles on a target file name, then loads the file into the scene by type.
	 */
	private void visualize(org.w3c.dom.Document doc) {
		// With no target, the first free name among ./temp/tempGML0.xml to tempGML19.xml is chosen
		// (20 candidates, since the loop runs i = 1..19). If all of them exist, tempGML0.xml is
		// reused. The file is removed when the JVM exits.
		if(target == null && doc != null) {
			 //default 
			
			if(!new File("./temp/").exists()) {
				new File("./temp/").mkdirs();
			}				
			String fileName = "./temp/tempGML";	
			
			// check to find a free filename
			target = new File("./temp/tempGML0.xml");
			for(int i = 1; i<20 && target.exists(); i++) {
				target = new File(fileName + String.valueOf(i)+".xml");
			}
			if(target.exists()) {
				log.warning("Too many temp files! They need to be deleted first.");
				target = new File("./temp/tempGML0.xml");
			}
			target.deleteOnExit();
		}
		else {
			// correct extension
			String fn = target.getAbsolutePath().replace('\\', '/');
			int lastSlash = fn.lastIndexOf("/");
			if(lastSlash < 0) lastSlash = 0;
			int dot = fn.lastIndexOf(".");
			String extension = "";
			if (dot > lastSlash) extension = fn.substring(dot);
			if(extension.equalsIgnoreCase(".xml") || extension.equalsIgnoreCase(".tif")) {
				// correct extension already used
			}
			else {
				if (dot > lastSlash) fn = fn.substring(0, dot);
				if(dialog.getActiveService().equals("WCS")) {
					fn += ".tif";
				}
				else {
					fn += ".xml";
				}
				// the reader wrote the response under the old name
				target.renameTo(new File(fn));
				// renameTo leaves the File object unchanged, so target must point to the new name
				// separately.
				target = new File(fn);
			}
		}
		if(target.toString().endsWith("xml") && doc !=null) {
			try {
				FileOutputStream out = new FileOutputStream(target);
				StreamResult result = new StreamResult(out);
				// A Transformer created without a stylesheet copies the DOM unchanged into the
				// file, overwriting it.
				TransformerFactory tFactory = TransformerFactory.newInstance();
				Transformer transformer =  tFactory.newTransformer();
				DOMSource source = new DOMSource(doc);
				try {
					transformer.transform(source, result);
				} finally {
					out.close();
				}
				
				Object found = getSolbelor().getViewer()
				.getImporterByClassPath(GmlMultiSceneImporter.class.getCanonicalName());
				// If the viewer has no GML importer registered, the file is written but nothing is
				// loaded.
				if(found == null) return;
				GmlMultiSceneImporter importer = (GmlMultiSceneImporter)found;
				
				importer.executeImport(new File[]{target}, false, true, true, false);
			} catch (IOException e) {
				JOptionPane.showMessageDialog(getSolbelor(), e.fillInStackTrace());
				e.printStackTrace();
			} catch (TransformerException e) {
				JOptionPane.showMessageDialog(getSolbelor(), e.fillInStackTrace());
				e.printStackTrace();
			}
			catch (Exception e) {
				JOptionPane.showMessageDialog(getSolbelor(), e.fillInStackTrace());
			}
		}
		// For TIFF, doc is not used; the file the reader already wrote under target is opened
		// directly.
		if(target.toString().endsWith("tif")) {
			try {
				TiffDirectLoad tiffy = new TiffDirectLoad();
				tiffy.setSolbelor(getSolbelor());
				tiffy.setAutomaticOpenFile(target);
				tiffy.start();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * A null document counts as no exception, so showResponse passes it on to visualize.
	 */
	private boolean isServiceException(org.w3c.dom.Document doc) {
		boolean se = false;
		if(doc != null) {
			// OWS ExceptionReport or WFS 1.0 / WCS 1.0 ServiceExceptionReport, with or without prefix
			NodeList nl = doc.getElementsByTagNameNS("*", "ExceptionReport");
			if(nl.getLength() > 0 || doc.getElementsByTagNameNS("*", "ServiceExceptionReport").getLength() > 0)
				se = true;
		}
		return se;
	}
	
	private void showXML(org.w3c.dom.Document doc) {
		// Save & show is enabled only if the document has wfs:FeatureCollection elements and a
		// prefix for the GML namespace can be resolved.
		boolean gml = false;
		
		if(doc != null) {
			NodeList nl = doc.getElementsByTagNameNS("http://www.opengis.net/wfs", "FeatureCollection");
			if(nl != null) {
				gml = doc.lookupPrefix("http://www.opengis.net/gml") != null && nl.getLength() > 0;
			}
		}
		
		
		// The viewer is non-modal, so several responses can be open at the same time.
		JDialog xmlViewDialog = new JDialog (getSolbelor(), xmlDialogTitle, false);
		// Closing the window only hides it; the dialog is not disposed.
		xmlViewDialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent event) {
				super.windowClosed(event);
				event.getComponent().setVisible(false);
			}
			
			@Override
			public void windowClosing (WindowEvent event) {
				super.windowClosing(event);
				event.getComponent().setVisible(false);
			}
		});
		xmlViewDialog.setLayout(new BorderLayout());
		
		// Without a document, the viewer shows only the button row.
		if(doc != null)
			xmlViewDialog.add(new DOMViewer(doc), BorderLayout.CENTER);
		
		JPanel bp = new JPanel(new GridLayout(1,3));
		
		JButton save = new JButton(saveText);
			// The empty braces create anonymous subclasses that add no behaviour.
			save.addActionListener(new SaveListener(xmlViewDialog, doc) {});
		bp.add(save);
		
		JButton show = new JButton(saveAndShowText);
			show.setEnabled(gml);
			show.addActionListener(new ShowListener(xmlViewDialog, doc) {});
		bp.add(show);
		
		JButton cancel = new JButton (cancelText);
			cancel.addActionListener(new CancelListener(xmlViewDialog) {});
		bp.add(cancel);
		xmlViewDialog.add(bp, BorderLayout.SOUTH);
		
		xmlViewDialog.pack();
		xmlViewDialog.setVisible(true);
	}
	
	/**
	 * Saves the DOM as pretty-printed XML through JDOM and always forces the .xml extension:
	 * /data/a.gml becomes /data/a.xml, and /data/a becomes /data/a.xml.
	 */
	private class SaveListener implements ActionListener {
		private JDialog requester;
		
		private org.w3c.dom.Document toSave;
		
		public SaveListener(JDialog requester, org.w3c.dom.Document toSave) {
			this.requester = requester;
			this.toSave = toSave;
		}

		public void actionPerformed(ActionEvent event) {
			JFileChooser dir = getJFileChooser();
			dir.setFileSelectionMode(JFileChooser.FILES_ONLY);
			if(target != null) {
				dir.setSelectedFile(target);
			}
			if(dir.showSaveDialog(requester) == JFileChooser.APPROVE_OPTION) {
				File selected = dir.getSelectedFile();
				
				// correct extension
				String fn = selected.getAbsolutePath().replace('\\', '/');
				int lastSlash = fn.lastIndexOf("/");
				if(lastSlash < 0) lastSlash = 0;	
				// Searching from fn.length() gives the same result as a plain lastIndexOf(".").
				int dot = fn.lastIndexOf(".", fn.length());
				if (dot > lastSlash) fn = fn.substring(0, dot);
				fn += ".xml";
				selected = new File(fn);
				
				System.out.println(fn);
				
				try {
					FileOutputStream out = new FileOutputStream(selected);
					try {
						new XMLOutputter(Format.getPrettyFormat()).output(new DOMBuilder().build(toSave), out);
					} finally {
						out.close();
					}
					// The viewer stays open if the chooser is cancelled or writing failed.
					requester.setVisible(false);
				} catch (IOException e) {
					JOptionPane.showMessageDialog(requester, e.fillInStackTrace());
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Saves the DOM like SaveListener and then imports the file. It keeps .gml or .xml and
	 * otherwise sets .gml, so /data/a.txt becomes /data/a.gml.
	 */
	private class ShowListener implements ActionListener {
		private JDialog requester;
		
		private org.w3c.dom.Document toSave;
		
		public ShowListener(JDialog requester, org.w3c.dom.Document toSave) {
			this.requester = requester;
			this.toSave = toSave;
		}

		public void actionPerformed(ActionEvent event) {
			JFileChooser dir = getJFileChooser();
			dir.setFileSelectionMode(JFileChooser.FILES_ONLY);
			// The filter only narrows what the chooser lists; the chosen name is still adjusted
			// below.
			dir.setFileFilter(new GenericFileFilter("gml"));
			if(target != null) {
				dir.setSelectedFile(target);
			}
			if(dir.showSaveDialog(requester) == JFileChooser.APPROVE_OPTION) {
				File selected = dir.getSelectedFile();
				
				// correct extension
				String fn = selected.getAbsolutePath().replace('\\', '/');
				int lastSlash = fn.lastIndexOf("/");
				if(lastSlash < 0) lastSlash = 0;
				int dot = fn.lastIndexOf(".");
				String extension = "";
				if (dot > lastSlash) extension = fn.substring(dot);
				if(extension.equalsIgnoreCase(".gml") || extension.equalsIgnoreCase(".xml")) {
					// correct extension already used
				}
				else {
					if (dot > lastSlash) fn = fn.substring(0, dot);
					fn += ".gml";
					selected = new File(fn);
				}
				
				System.out.println(fn);
				
				try {
					org.jdom.Document d = new DOMBuilder().build(toSave);	
					FileOutputStream out = new FileOutputStream(selected);
					try {
						new XMLOutputter(Format.getPrettyFormat()).output(d, out);
					} finally {
						out.close();
					}
					
					requester.setVisible(false);
					
					// import the newly saved file
					GmlMultiSceneImporter gmsi = new GmlMultiSceneImporter();
					gmsi.setSolbelor(getSolbelor());
					gmsi.executeImport(new File[]{selected}, false, true, true, false);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}
		}
	}
	
	/**
	 * Hides the viewer without saving anything.
	 */
	private class CancelListener implements ActionListener {
		private JDialog requester;
		
		public CancelListener(JDialog requester) {
			this.requester = requester;
		}
		
		public void actionPerformed(ActionEvent e) {
			requester.setVisible(false);
		}
	}

	/* Watchable */
	
	public int getCurrent() {
		// Progress values are fixed at current 0 and length -1; only the title and message vary,
		// set through updateLabels.
		return 0;
	}

	public int getLengthOfTask() {
		return -1;
	}

	public String getMessage() {
		return trackingDialogMessage;
	}

	public String getTitle() {
		return trackingDialogTitle;
	}

	public void cancle() {
	}

	public String getId() {
		return "file.import.webservice";
	}
	
	public String getGroupId() {
		return null;
	}
	
	/**
	 * Keys are read in order. A missing key stops the reading there, so earlier fields are already
	 * localized while that field and later ones keep their previous texts.
	 */
	private void updateLabels() {
		if(localizedLabels != null) {
			try {
				description = localizedLabels.getString("description");
				
				simpleName = localizedLabels.getString("simple_name");
				
				trackingDialogTitle = localizedLabels.getString("tracking_dialog_title");
				trackingDialogMessage = localizedLabels.getString("tracking_dialog_message");
	
				responseDialogTitle = localizedLabels.getString("response_dialog_title");
				responseDialogMessage = localizedLabels.getString("response_dialog_message");
				
				xmlDialogTitle = localizedLabels.getString("xml_dialog_title");
	
				saveText = localizedLabels.getString("save");
				saveAndShowText = localizedLabels.getString("saveAndShow"); 
				cancelText = localizedLabels.getString("cancel");
			}
			catch (MissingResourceException e) {
				log.warning("There are missing translations. Check "+RessourceLocation+" for key "+e.getKey());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Remembers the locale for a dialog created later and passes it to an existing one. If the
	 * bundle cannot be found, localizedLabels keeps its previous value (possibly null), and
	 * updateLabels applies that value again.
	 */
	@Override
	public void setLocale(Locale locale) {
		super.setLocale(locale);
		currentLocale = locale;
		if(dialog != null)
			dialog.setLocale(locale);
		
		try {
			localizedLabels = ResourceBundle.getBundle(RessourceLocation, locale, CustomClassLoader.getInstance());
		} catch (MissingResourceException e) {
			log.warning("Can't find Ressource for: "+RessourceLocation);
			e.printStackTrace();
		}
		updateLabels();
	}
}
