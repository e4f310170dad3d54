/*
 * Runs GMLValidation on a small document whose schemaLocation points at a given schema and checks
 * the messages it streams. It expects file and line for invalid content, an unreadable schema
 * reported as an error, and a closing count line.
 */
package solbelor.plugin.importer.gml;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GMLValidationTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File write(String name, String text) throws IOException {
		File file = folder.newFile(name);
		FileWriter writer = new FileWriter(file);
		writer.write(text);
		writer.close();
		return file;
	}

	/**
	 * The stream is taken before start so no message is lost; reading to its end waits for
	 * validation to finish, bounded by the tests' timeouts.
	 */
	private String validate(String schemaLocation) throws Exception {
		File gml = write("city.gml", "<a xmlns=\"urn:t\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
				+ " xsi:schemaLocation=\"urn:t " + schemaLocation + "\">\n<b>x</b>\n</a>");
		GMLValidation validation = new GMLValidation(gml.getAbsolutePath());
		InputStream messages = validation.getValidationMessageStream();
		validation.start();
		return new String(messages.readAllBytes());
	}

	@Test(timeout = 30000)
	public void reportsErrorsOfInvalidFile() throws Exception {
		File xsd = write("t.xsd", "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" targetNamespace=\"urn:t\""
				+ " elementFormDefault=\"qualified\"><xs:element name=\"a\"><xs:complexType><xs:sequence>"
				+ "<xs:element name=\"b\" type=\"xs:int\"/></xs:sequence></xs:complexType></xs:element></xs:schema>");
		String log = validate(xsd.toURI().toString());
		// The schema types b as xs:int, so its text 'x' is invalid.
		assertTrue(log, log.contains("[Error] ") && log.contains("city.gml:2:") && log.contains("'x'"));
		assertTrue(log, log.trim().endsWith("city.gml: 2 error(s), 0 warning(s)"));
	}

	@Test(timeout = 30000)
	public void reportsUnreadableSchemaAsError() throws Exception {
		// Nothing is expected to listen on port 1 of the loopback address, so the schema cannot be
		// fetched.
		String log = validate("http://127.0.0.1:1/t.xsd");
		assertTrue(log, log.contains("[Error] ") && log.contains("http://127.0.0.1:1/t.xsd cannot be read"));
		assertTrue(log, log.trim().endsWith("1 error(s), 0 warning(s)"));
	}
}
