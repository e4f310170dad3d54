package jalsavan.wfs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.DOMBuilder;
import org.jdom.input.SAXBuilder;
import org.jdom.output.DOMOutputter;
import org.jdom.output.XMLOutputter;
import org.xml.sax.SAXException;

/**
 * Simple client for WFS GetCapabilities. This class is used to post a request
 * for WFS capabilities and parse the received document into a
 * Capabilities object.
 * Example:
 * 	
 * 	WFSClient client = new WFSClient(); 
 * 	Capabilities caps = client.doPostDoc(url);
 * @see Capabilities
 */
public class WFSClient {
	
	public void doGet() {
	}


	public void doPost() throws UnsupportedOperationException, SOAPException, JDOMException, IOException {
		// SAAJ needs the SOAP 1.2 protocol name here so the envelope uses the 1.2 namespace.
		MessageFactory miFactory = MessageFactory.newInstance("SOAP 1.2 Protocol");
		SOAPMessage soapMessage = miFactory.createMessage();
		SOAPBody soapBody = soapMessage.getSOAPBody();
         
		DOMOutputter outputter = new DOMOutputter();
		// The SOAP body accepts only a W3C DOM document, so the JDOM request is converted first.
		org.w3c.dom.Document domDoc = outputter.output(makeDoc());		
		soapBody.addDocument(domDoc);
		
		// Remove the Header
		soapMessage.getSOAPPart().getEnvelope().getHeader().detachNode();

		soapMessage.setContentDescription("application/soap+xml");
		System.out.println("request");
		soapMessage.writeTo(System.out);
		SOAPConnectionFactory soapConnectionFactory = SOAPConnectionFactory.newInstance();
		SOAPConnection soapConnection = soapConnectionFactory.createConnection();
		URL urlEndPoint = new URL("http://203.0.113.10:8082/fzklod4flat/GOPublisherWFS");
		SOAPMessage soapResponse;
		try {
			soapResponse = soapConnection.call(soapMessage, urlEndPoint);
		} finally {
			// Closed also when call fails; a returned response is complete and read from memory.
			soapConnection.close();
		}
		// print the child elements of the returned SOAP body, skipping text between them
		Iterator iter = soapResponse.getSOAPBody().getChildElements();
		System.out.println("response");
		while (iter.hasNext()) {
			Object child = iter.next();
			if (child instanceof SOAPBodyElement)
				System.out.println(new XMLOutputter().outputString(new DOMBuilder().build((SOAPBodyElement) child)));
		}
	}
	
	public Capabilities doPostDoc(URL url) {
		try {
			URLConnection conn = url.openConnection();
			// Output must be enabled before writing the request body, which turns the HTTP request
			// into a POST.
			conn.setDoOutput(true);
			OutputStream os = conn.getOutputStream();
			XMLOutputter xo = new XMLOutputter();
			xo.output(makeDoc(), os);
	
			// use JDOM parser to read the result returned by the server
			// ignore the validation errors caused by lack of appropriate DTD
			SAXBuilder builder = new SAXBuilder(false);
			// Both kinds of external entity are turned off, so the parser does not fetch resources
			// named inside the server's reply.
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Reading the input stream is what sends the written request and waits for the reply,
			// so it must come after the document has been written.
			Capabilities capabilities = new Capabilities(builder.build(conn.getInputStream()));

			os.close();

			return capabilities;

		} catch (Exception e) {
			// Any network, XML or parsing failure is printed here, and the method then returns
			// null, so callers must check for null.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Construct the request for availability of the WFS
	 * Ex: http://localhost/deegreeWFS?request=GetCapabilities&service=WFS
	 * The same for POST:
	 * <?xml version="1.0" encoding="utf-8" standalone="no"?>
	 * <GetCapabilities service="WFS" xmlns="http://www.opengis.net/wfs" xmlns:xsi=
	 * "http://www.w3.org/2001/XMLSchema-instance" xsi:schemaLocation=
	 * "http://www.opengis.net/wfs ../wfs/1.1.0/WFS.xsd"/>
	 * @return the GetCapabilities request document
	 */
	private Document makeDoc() throws IOException {
		Document doc = new Document(); // a org.jdom.Document!

		Element caps = new Element("GetCapabilities");

		caps.setAttribute("service", "WFS");	
		
		Namespace ns = Namespace.getNamespace("http://www.opengis.net/wfs");
		Namespace NS_XSI = Namespace.getNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
		// The root sits in the WFS default namespace. The xsi prefix is declared on it so that
		// schemaLocation is written as xsi:schemaLocation, as in the request shown above.
		caps.setNamespace(ns);
	    caps.addNamespaceDeclaration(NS_XSI);
	    caps.setAttribute(new Attribute("schemaLocation", "http://www.opengis.net/wfs ../wfs/1.1.0/WFS.xsd", NS_XSI));
		
		doc.setRootElement(caps);

		return doc;
	}
	
	public static void main(String[] args) throws UnsupportedOperationException, SOAPException, IOException, ParserConfigurationException, SAXException, JDOMException {
		WFSClient client = new WFSClient();  
		URL url = new URL("http://havola.lat-lon.de/deegreeows4/ogcwebservice");
		System.out.println(client.doPostDoc(url));
	}
	
}
