package solbelor.plugin.importer.gml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Validates a gml file against the schemas its xsi:schemaLocation names. Warnings, errors and a
 * final summary are written, line by line, to the validation message stream while the thread
 * runs; the stream ends when the validation is done.
 */
public class GMLValidation extends Thread {

	/** milliseconds to wait for a schema from the network */
	private static final int TIMEOUT = 5000;

	private File file;
	private PipedInputStream messages;
	private PrintStream out;
	private int warnings;
	private int errors;

	public GMLValidation(String file) throws IOException {
		super("GMLValidation " + file);
		this.file = new File(file);
		messages = new PipedInputStream(1 << 16);
		out = new PrintStream(new PipedOutputStream(messages), true);
	}

	public InputStream getValidationMessageStream() {
		return messages;
	}

	public void run() {
		out.println("validating " + file);
		try {
			SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			// a schema without sources takes its documents from the schemaLocation hints
			Validator validator = factory.newSchema().newValidator();
			validator.setErrorHandler(new Handler());
			validator.setResourceResolver(new Resolver());
			validator.validate(new StreamSource(file));
		} catch (SAXParseException e) {
			// already reported as fatal error
		} catch (Exception e) {
			errors++;
			out.println("[Error] " + e);
		} finally {
			if (errors == 0 && warnings == 0)
				out.println(file + " is valid");
			else
				out.println(new StringBuilder().append(file).append(": ").append(errors).append(" error(s), ").append(warnings).append(" warning(s)"));
			out.close();
		}
	}

	private String format(SAXParseException e) {
		return new StringBuilder().append(e.getSystemId()).append(':').append(e.getLineNumber()).append(':').append(e.getColumnNumber()).append(": ").append(e.getMessage()).toString();
	}

	private class Handler implements ErrorHandler {
		public void warning(SAXParseException e) {
			warnings++;
			out.println("[Warning] " + format(e));
		}

		public void error(SAXParseException e) {
			errors++;
			out.println("[Error] " + format(e));
		}

		public void fatalError(SAXParseException e) throws SAXException {
			errors++;
			out.println("[Fatal Error] " + format(e));
			throw e;
		}
	}

	/**
	 * Opens schemas with time-outs, so a schema on an unreachable server ends the validation with
	 * an error instead of waiting.
	 */
	private static class Resolver implements LSResourceResolver {
		public LSInput resolveResource(String type, String namespaceURI, String publicId, String systemId, String baseURI) {
			if (systemId == null)
				return null;
			try {
				URL url = baseURI == null ? new URL(systemId) : new URL(new URL(baseURI), systemId);
				URLConnection connection = url.openConnection();
				connection.setConnectTimeout(TIMEOUT);
				connection.setReadTimeout(TIMEOUT);
				LSInput input = ((DOMImplementationLS) DocumentBuilderFactory.newInstance().newDocumentBuilder().getDOMImplementation()).createLSInput();
				input.setByteStream(connection.getInputStream());
				input.setSystemId(url.toString());
				input.setPublicId(publicId);
				return input;
			} catch (Exception e) {
				throw new IllegalStateException("schema " + systemId + " cannot be read: " + e, e);
			}
		}
	}
}
