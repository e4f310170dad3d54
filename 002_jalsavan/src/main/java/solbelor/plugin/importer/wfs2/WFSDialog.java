package solbelor.plugin.importer.wfs2;

import solbelor.plugin.importer.WebServiceImporter;
import solbelor.plugin.importer.webservice.CapabilitiesLoader;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.transform.XSLTransformer;

/**
 * Dialog of the older web-service client: a WFS panel for each WFS entry ("ows" child of the root
 * with service WFS) of a config file in MainDialog's form, to which changes are written back.
 */
public class WFSDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private Document configuration;
	private String configFile;
	private WFSConnector consumer;
	private JTabbedPane services = new JTabbedPane();

	public WFSDialog(Frame owner, WFSConnector consumer, String config) throws JDOMException, IOException {
		super(owner, "WFS Client", false);
		this.consumer = consumer;
		configFile = config;
		// the responses of the queries are written there, as with MainDialog
		new File("temp").mkdir();
		configuration = new SAXBuilder().build(config);
		for (Object ows : configuration.getRootElement().getChildren("ows"))
			if ("WFS".equals(((Element) ows).getChildTextTrim("service")))
				services.addTab(((Element) ows).getAttributeValue("id"), new WFS(this, consumer, (Element) ows));
		add(services);
		pack();
	}

	/**
	 * Writes the configuration back to its file, as MainDialog does.
	 */
	public void saveConfig() {
		try {
			OutputStream out = new FileOutputStream(configFile);
			try {
				new XMLOutputter(Format.getPrettyFormat().setEncoding("ISO-8859-1")).output(configuration, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the entry of the WFS by the request form that the stylesheet of its capabilities'
	 * version makes of them (keeping id and url), as MainDialog does on "update", and shows it.
	 */
	public void enrichWFSWithCapabilitesInformation(WFS wfs) {
		try {
			Document capabilities = CapabilitiesLoader.doGET(new URL(wfs.getURL()), "WFS", this);
			if (capabilities == null)
				throw new IOException("No capabilities from " + wfs.getURL());
			Element enriched = new XSLTransformer("xslt/webservice/capsWFS" + capabilities.getRootElement().getAttributeValue("version") + ".xslt")
					.transform(capabilities).detachRootElement();
			enriched.setAttribute("id", wfs.getId());
			enriched.addContent(wfs.getRoot().getChild("url").detach());
			configuration.getRootElement().setContent(configuration.getRootElement().indexOf(wfs.getRoot()), enriched);
			services.setComponentAt(services.indexOfComponent(wfs), new WFS(this, consumer, enriched));
			saveConfig();
		} catch (IOException e) {
			JOptionPane.showMessageDialog(this, e, "enrichWFS", JOptionPane.ERROR_MESSAGE);
		} catch (JDOMException e) {
			JOptionPane.showMessageDialog(this, e, "enrichWFS", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Example: the dialog on the config file given (else config/ows/webservice.xml), its queries
	 * answered by a web-service importer without viewer, which shows them as XML.
	 */
	public static void main(String[] args) throws Exception {
		WFSDialog dialog = new WFSDialog(null, new Importer(), args.length > 0 ? args[0] : "./config/ows/webservice.xml");
		dialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});
		dialog.setVisible(true);
	}

	/**
	 * The web-service importer as the consumer of the panel.
	 */
	static class Importer extends WebServiceImporter implements WFSConnector {
		/**
		 * Without a viewer, a response to be visualised is shown as XML too.
		 */
		public void consume(String query, int showAs, File file) {
			super.consume(query, showAs == 1 ? 0 : showAs, file);
		}

		public void showException(String reason, Object stack) {
			showException(reason, (Throwable) stack);
		}
	}
}
