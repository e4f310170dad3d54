/*
 * Tests the older WFS client, its Capabilities parser, the filter editor and the wfs2 dialog
 * against a StandInServer that serves building and elevation data. start runs the server and
 * points the JVM's HTTP proxy properties at it; stop clears them, so every test runs between the
 * two and shares the server's port. printed captures what a job writes to System.out. Each call
 * that validates a filter runs getNamespaces on its own thread through a FutureTask, so the test
 * thread can answer or wait out the error dialog that validation may show.
 */
package jalsavan.wfs;

import static org.junit.Assert.*;
import static solbelor.plugin.importer.WebServiceImporterTest.find;
import static solbelor.plugin.importer.WebServiceImporterTest.savesOverOnlyAfterOk;
import static solbelor.plugin.importer.WebServiceImporterTest.waitFor;

import solbelor.plugin.importer.wfs2.WFS;
import solbelor.plugin.importer.wfs2.WFSConnector;
import solbelor.plugin.importer.wfs2.WFSDialog;

import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import ows.standin.StandInServer;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The older web-service client against the stand-in server, which the JVM's proxy setting puts
 * in place of the fixed hosts of WFSClient and of the filter schemas. Needs a display (xvfb).
 */
public class WFSClientTest {

	/**
	 * A class rule, so one folder serves every test; newFile fails on an existing name, which is
	 * why each test uses its own file name.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static StandInServer server;
	private static String wfs;
	private static int port;

	@BeforeClass
	public static void start() throws Exception {
		// A relative path, resolved against the working directory the tests run in.
		String data = "stubs/src/main/java/ows/standin/";
		server = new StandInServer(new File(data + "buildings.gml"), new File(data + "dem.asc"));
		// The port that start returns is used both for the service URL and as the proxy port.
		port = server.start(0);
		wfs = "http://127.0.0.1:" + port + "/wfs";
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	@AfterClass
	public static void stop() {
		// Cleared before the server stops, so later tests in the same JVM do not send requests to
		// a closed port.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop();
	}

	/**
	 * Like Runnable, but it may throw checked exceptions, so lambdas calling main or doPost need
	 * no try block.
	 */
	interface Job {
		void run() throws Exception;
	}

	/** @return what the job printed */
	private static String printed(Job job) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The stream flushes itself on every println and encodes in UTF-8, the charset the bytes
		// are decoded with below.
		System.setOut(new PrintStream(bytes, true, "UTF-8"));
		try {
			job.run();
		} finally {
			// Restored in finally, so a failing job cannot leave System.out redirected for later
			// tests.
			System.setOut(out);
		}
		return bytes.toString("UTF-8");
	}

	@Test
	public void mainPrintsTheFilterOperatorsOfTheCapabilities() throws Exception {
		String out = printed(() -> WFSClient.main(new String[0]));
		assertTrue(out, out.startsWith("spatial [BBOX]\ncomparison [PropertyIsLessThan, PropertyIsGreaterThan, PropertyIsLessThanOrEqualTo,"));
		assertTrue(out, out.contains("PropertyIsNull]\nlogical [And, Or, Not]\narithmetic [Add, Sub, Mul, Div]\nfunctions []"));
	}

	@Test
	public void capabilitiesNameTheOperatorsOfBothVersions() throws Exception {
		// A 1.1.0-style fragment: spatial names come from name attributes, the bare comparison
		// name gains its PropertyIs prefix, "Intersect" is listed as "Intersects", an empty
		// LogicalOperators stands for And, Or and Not, and a function shows as Function
		// name="abs".
		Capabilities v110 = new Capabilities(new SAXBuilder().build(new StringReader("<c xmlns:ogc='http://www.opengis.net/ogc'>"
				+ "<ogc:SpatialOperator name='Intersect'/><ogc:SpatialOperator name='DWithin'/><ogc:LogicalOperators/>"
				+ "<ogc:ComparisonOperator>LessThanEqualTo</ogc:ComparisonOperator><ogc:FunctionName nArgs='1'>abs</ogc:FunctionName></c>")));
		assertEquals("[Intersects, DWithin]", Arrays.toString(v110.getSpatialOperands()));
		assertEquals("[PropertyIsLessThanOrEqualTo]", Arrays.toString(v110.getComparisonOperands()));
		assertEquals("[And, Or, Not]", Arrays.toString(v110.getLogicalOperands()));
		assertEquals("[Function name=\"abs\"]", Arrays.toString(v110.getFunctionOperands()));
		Capabilities v100 = new Capabilities(new SAXBuilder().build(new URL(wfs + "?REQUEST=GetCapabilities&VERSION=1.0.0")));
		assertEquals("[PropertyIsEqualTo, PropertyIsNotEqualTo, PropertyIsLessThan, PropertyIsGreaterThan, PropertyIsLessThanOrEqualTo, "
				+ "PropertyIsGreaterThanOrEqualTo, PropertyIsLike, PropertyIsBetween, PropertyIsNull]", Arrays.toString(v100.getComparisonOperands()));
		assertEquals("[Add, Sub, Mul, Div]", Arrays.toString(v100.getArithmeticOperands()));
	}

	@Test
	public void doPostSendsSoap12AndPrintsTheBodyOfTheAnswer() throws Exception {
		String out = printed(() -> new WFSClient().doPost());
		assertTrue(out, out.startsWith("request\n<env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\"><env:Body><GetCapabilities"));
		// 9 is the length of "response\n"; everything after it must be one line, the body of the
		// answer.
		assertEquals(out, 1, out.substring(out.indexOf("response\n") + 9).trim().split("\n").length);
		assertTrue(out, out.contains("response\n<WFS_Capabilities") && out.contains("<ogc:ComparisonOperator>GreaterThan<"));
	}

	/**
	 * The XML panel of the jalsavan filter editor: "save" over a file, and validation while the
	 * schema host is out of reach, then again.
	 */
	@Test
	public void xmlPanelOverwritesOnlyAfterOkAndValidatesAgainAfterAFailure() throws Exception {
		FilterGenerationGUI editor = new FilterGenerationGUI(null, false, new URL(wfs));
		// Shared check from WebServiceImporterTest, run on this editor with a new file.
		savesOverOnlyAfterOk(editor, folder.newFile("filter.xml"));

		// Opening and closing a socket on port 0 gives a port with nothing listening, so the
		// schema fetch through the proxy fails.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		// getNamespaces raises a dialog on failure, so it runs off the test thread while waitFor
		// looks for the window titled "Validation Error".
		FutureTask<List<?>> failing = new FutureTask<List<?>>(editor::getNamespaces);
		new Thread(failing).start();
		JOptionPane error = find(waitFor("Validation Error"), JOptionPane.class, null);
		assertTrue(String.valueOf(error.getMessage()).contains("filter.xsd"));
		// The dialog is answered on the event thread; after that the failed validation must return
		// null within 20 seconds.
		SwingUtilities.invokeAndWait(() -> error.setValue(JOptionPane.OK_OPTION));
		assertNull(failing.get(20, TimeUnit.SECONDS));
		// With the proxy back on the server, a second validation in the same editor must succeed,
		// showing the earlier failure does not stick.
		System.setProperty("http.proxyPort", String.valueOf(port));
		FutureTask<List<?>> namespaces = new FutureTask<List<?>>(editor::getNamespaces);
		Thread validation = new Thread(namespaces);
		// A daemon thread cannot keep the JVM alive if an unexpected dialog blocks it after the
		// timeout.
		validation.setDaemon(true);
		validation.start();
		assertNotNull(namespaces.get(30, TimeUnit.SECONDS));
		editor.dispose();
	}

	/**
	 * The jalsavan filter editor, and its filter as the wfs2 panel sends it by GET.
	 */
	@Test
	public void filterOfTheEditorSelectsFeaturesInTheQueryOfTheWfs2Panel() throws Exception {
		FilterGenerationGUI editor = new FilterGenerationGUI(null, false, new URL(wfs));
		// Adding PropertyIsGreaterThan puts one node under the root; its two children are the
		// operands, each holding a leaf whose text is set below.
		find(editor, JList.class, "comparisonList").setSelectedValue("PropertyIsGreaterThan", false);
		find(editor, AbstractButton.class, "add").doClick();
		DefaultTreeModel model = (DefaultTreeModel) find(editor, JTree.class, null).getModel();
		TreeNode greaterThan = ((TreeNode) model.getRoot()).getChildAt(0);
		model.valueForPathChanged(new TreePath(model.getPathToRoot(greaterThan.getChildAt(0).getChildAt(0))), "bldg:measuredHeight");
		model.valueForPathChanged(new TreePath(model.getPathToRoot(greaterThan.getChildAt(1).getChildAt(0))), "10");
		// The filter text is taken before validation and reused in the wfs2 dialog.
		String filter = editor.getFilterAsString();
		// validated against the filter schema the stand-in serves (else an error dialog waits)
		FutureTask<List<?>> namespaces = new FutureTask<List<?>>(editor::getNamespaces);
		Thread validation = new Thread(namespaces);
		validation.setDaemon(true);
		validation.start();
		assertEquals("[[Namespace: prefix \"gml\" is mapped to URI \"http://www.opengis.net/gml\"], "
				+ "[Namespace: prefix \"ogc\" is mapped to URI \"http://www.opengis.net/ogc\"]]", String.valueOf(namespaces.get(60, TimeUnit.SECONDS)));
		editor.dispose();

		File config = folder.newFile("webservice.xml");
		// The config selects typeName and leaves the Filter parameter empty for the test to fill.
		Files.write(config.toPath(), ("<webservices><ows id='W'><url>" + wfs + "</url><service>WFS</service><version>1.1.0</version>"
				+ "<request id='GetFeature'><parameter id='typeName' selected='true'><value>bldg:Building</value></parameter>"
				+ "<parameter id='Filter'/></request></ows></webservices>").getBytes());
		Consumer consumer = new Consumer();
		WFSDialog dialog = new WFSDialog(null, consumer, config.getPath());
		// The GenFilter button's grandparent is the row of the Filter parameter, which holds its
		// combo box and check box.
		Container row = find(dialog, AbstractButton.class, "GenFilter").getParent().getParent();
		// The filter goes into the combo box wrapped in parentheses.
		find(row, JComboBox.class, null).setSelectedItem("(" + filter + ")");
		// Ticking the box puts the Filter parameter into the query.
		find(row, JCheckBox.class, null).doClick();
		// The query URL reaches Consumer.consume, which keeps it for the GET below.
		find(dialog, AbstractButton.class, "execute Query").doClick();
		dialog.dispose();
		// The delimiter \A matches only at the start of input, so next returns the whole answer as
		// one token.
		String features = new Scanner(new URL(consumer.query).openStream()).useDelimiter("\\A").next();
		// The filter narrows the Building features to B1 and B4.
		assertTrue(features, features.contains("numberOfFeatures=\"2\"") && features.contains("gml:id=\"B1\"") && features.contains("gml:id=\"B4\""));
	}

	@Test
	public void enrichWfsReplacesTheEntryByTheFormOfTheCapabilities() throws Exception {
		File config = folder.newFile("enrich.xml");
		// The entry says version 1.0.0 and holds one request, Old, so the rewrite can be seen.
		Files.write(config.toPath(), ("<webservices><ows id='W'><url>" + wfs + "</url><service>WFS</service><version>1.0.0</version>"
				+ "<request id='Old'/></ows></webservices>").getBytes());
		WFSDialog dialog = new WFSDialog(null, new Consumer(), config.getPath());
		dialog.enrichWFSWithCapabilitesInformation(find(dialog, WFS.class, null));
		dialog.dispose();
		// The config is read back from disk, so the test sees what the dialog saved.
		Element ows = new SAXBuilder().build(config).getRootElement().getChild("ows");
		assertEquals("W", ows.getAttributeValue("id"));
		assertEquals(wfs, ows.getChildText("url"));
		// The version comes from the capabilities, not from the 1.0.0 in the file.
		assertEquals("1.1.0", ows.getChildText("version"));
		// Requests are taken from the capabilities; the third one is GetFeature, with
		// bldg:Building as its parameter value.
		Element getFeature = (Element) ows.getChildren("request").get(2);
		assertEquals("GetFeature", getFeature.getAttributeValue("id"));
		assertEquals("bldg:Building", getFeature.getChild("parameter").getChildText("value"));
	}

	/**
	 * Keeps only the last query passed to consume; responses and exceptions are dropped.
	 */
	static class Consumer implements WFSConnector {
		String query;

		public void consume(String query, int showAs, File file) {
			this.query = query;
		}

		public void showResponse(org.w3c.dom.Document doc) {
		}

		public void showException(String reason, Object stack) {
		}
	}
}
