/*
 * Fetches an OGC GetCapabilities document from a web service URL and returns it parsed as a JDOM
 * Document, or null when the request or parsing fails. doGET sends the request as query
 * parameters. doPOST sends an XML body built by makeDoc2 and, on an I/O failure, also shows an
 * error dialog over owner. Both parse with external entities switched off and report errors only
 * through the log and stack traces.
 */
package solbelor.plugin.importer.webservice;

import java.awt.Component;
import java.awt.HeadlessException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class CapabilitiesLoader {
	private static final Logger log = Logger.getLogger(CapabilitiesLoader.class.getPackage().getName());

	/**
	 * Generates a http GET request
	 * 
	 * @param url sourceUrl
	 * @param service the service the one wants to get (WFS)
	 * @return the resulted document
	 */
	public static Document doGET(URL url, String service, Component owner) {
		// A URL with no query gets '?' before the added parameters, and one that already has a
		// query gets '&'. For service WFS the appended tail is
		// 'REQUEST=GetCapabilities&service=WFS'. The service value is appended without
		// URL-encoding.
		String request = url.toString() + (url.getQuery() == null ? "?" : "&") + "REQUEST=GetCapabilities&service=" + service;
		log.finer(request);

		try {
			URL requestURL = new URL(request);
			URLConnection connection = requestURL.openConnection();

			SAXBuilder builder = new SAXBuilder();
			// With both external-entity features off, entity declarations in the response do not
			// make the parser load further resources.
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			return builder.build(connection.getInputStream());
		} catch (MalformedURLException e1) {
			log.warning("Malformed URL: " + request);
			e1.printStackTrace();
		} catch (IOException e) {
			log.warning("IOException");
			e.printStackTrace();
		} catch (JDOMException e) {
			log.warning("Can't parse response-document");
			e.printStackTrace();
		}
		// Reached only after one of the caught failures; callers in MainDialog treat a null
		// document as no usable capabilities.
		return null;
	}

	/**
	 * Generates a http POST request
	 * 
	 * @param url sourceUrl
	 * @param service the service the one wants to get (WFS)
	 * @return the resulted document
	 */
	public static Document doPOST(URL url, String service, Component owner) {
		try {
			org.jdom.Document request = makeDoc2(service);
			HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();

			httpConn.setRequestMethod("POST");
			httpConn.addRequestProperty("Content-Type", "text/xml");
			// The length is the UTF-8 byte count of the same default XMLOutputter rendering that
			// is written to the stream below, so the header matches the body that is sent.
			httpConn.addRequestProperty("Content-Length", String.valueOf(new XMLOutputter().outputString(request).getBytes("UTF-8").length));
			httpConn.setDoOutput(true);
			httpConn.connect();

			log.fine(httpConn.toString());

			OutputStream output = httpConn.getOutputStream();
			XMLOutputter out = new XMLOutputter();
			out.output(request, output);

			SAXBuilder builder = new SAXBuilder();
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Reading the input stream completes the exchange. An HTTP error status surfaces here
			// as an IOException and leads to the error dialog.
			org.jdom.Document responseDoc = builder.build(httpConn.getInputStream());
			output.close();
			return responseDoc;
		} catch (IOException e) {
			log.warning("IOException");
			// The dialog text needs url as a URI; if that conversion fails or no display is
			// available, only the stack trace is printed.
			try {
				JOptionPane.showMessageDialog(owner, "No service available under this url:\n"
						+ url.toURI().toASCIIString() + "\n" + "service was not added!", "GetCapabilities - Exception",
						JOptionPane.ERROR_MESSAGE);
			} catch (HeadlessException e1) {
				e1.printStackTrace();
			} catch (URISyntaxException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		} catch (JDOMException e) {
			log.warning("Can't parse response-document");
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Builds a root-only request document: a GetCapabilities element in the WFS namespace, whose
	 * service attribute is the given value, with an xsi:schemaLocation pointing at a relative WFS
	 * 1.1.0 schema. The namespace and schema are the same for every service value.
	 */
	private static org.jdom.Document makeDoc2(String service) throws IOException {
		org.jdom.Document doc = new org.jdom.Document();
		org.jdom.Element caps = new org.jdom.Element("GetCapabilities");
		caps.setAttribute("service", service);

		org.jdom.Namespace ns = org.jdom.Namespace.getNamespace("http://www.opengis.net/wfs");
		org.jdom.Namespace xsi = org.jdom.Namespace.getNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");

		caps.setNamespace(ns);
		caps.addNamespaceDeclaration(xsi);
		caps.setAttribute(new org.jdom.Attribute("schemaLocation", "http://www.opengis.net/wfs "
				+ "../wfs/1.1.0/WFS.xsd", xsi));

		doc.setRootElement(caps);
		return doc;
	}
}
