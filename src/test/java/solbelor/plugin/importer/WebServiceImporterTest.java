/*
 * Exercises WebServiceImporter against a local StandInServer that serves buildings and a DEM.
 * Setup builds one TestSolbelor with a viewer, gives the importer a MainDialog over a temporary,
 * initially empty config, and registers WCS, WFS and CQS services, filling that config. All tests
 * share this server, dialog and config. They drive Swing through find, tab, execute and waitFor,
 * then check the config written, responses in the XML explorer or the viewer, the filter editor,
 * coverage files, saving and config errors.
 */
package solbelor.plugin.importer;

import static org.junit.Assert.*;

import solbelor.plugin.AbstractSceneImporter;
import solbelor.portrayal.VisualScene3d;
import solbelor.plugin.importer.webservice.MainDialog;
import solbelor.plugin.importer.webservice.ResponseHandler;
import solbelor.plugin.importer.webservice.ServiceStreamReader;
import solbelor.plugin.importer.webservice.filter.FilterGenerationGUI;

import igg.solbelor.extension.importer.OBJImporterTest.TestSolbelor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.stream.ImageInputStream;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import ows.standin.StandInServer;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The web-service client of a Solbelor against the stand-in server. Needs a display (xvfb) and
 * the repository root as working directory (config/, xslt/; temp files in ./temp).
 */
public class WebServiceImporterTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static TestSolbelor solbelor;
	private static StandInServer server;
	private static String base;
	private static File config;
	private static WebServiceImporter importer;
	private static MainDialog dialog;

	@BeforeClass
	public static void start() throws Exception {
		String data = "stubs/src/main/java/ows/standin/";
		server = new StandInServer(new File(data + "buildings.gml"), new File(data + "dem.asc"));
		// Port 0 lets the server choose a free port, which start returns for the base URL.
		base = "http://127.0.0.1:" + server.start(0);
		config = folder.newFile("webservice.xml");
		// The config starts with no services, so the three created below become its ows elements
		// in the order WCS, WFS, CQS, which the first test reads as indices 0, 1 and 2.
		Files.write(config.toPath(), "<webservices/>".getBytes());
		solbelor = new TestSolbelor(folder);
		solbelor.addViewer();
		for (AbstractSceneImporter plugin : solbelor.getPluginLoader().getImporter())
			if (plugin instanceof WebServiceImporter)
				importer = (WebServiceImporter) plugin;
		// as buildScene does, with a config of this test
		dialog = new MainDialog(importer, config.getPath());
		// The private field is set by reflection so the importer works with this dialog and its
		// temporary config.
		Field field = WebServiceImporter.class.getDeclaredField("dialog");
		field.setAccessible(true);
		field.set(importer, dialog);
		// Each call must succeed; the config entries checked in the first test come from these
		// calls.
		assertTrue(dialog.createServer("WCS", base + "/wcs", "WCS"));
		assertTrue(dialog.createServer("WFS", base + "/wfs", "WFS"));
		assertTrue(dialog.createServer("CQS", base + "/cqs", "CQS"));
	}

	@AfterClass
	public static void stop() {
		server.stop();
		dialog.dispose();
		solbelor.dispose();
	}

	@Test
	public void newWebServiceGetsRequestFormFromCapabilities() throws Exception {
		Element root = new SAXBuilder().build(config).getRootElement();
		Element wfs = (Element) root.getChildren("ows").get(1);
		assertEquals("WFS", wfs.getAttributeValue("id"));
		assertEquals(base + "/wfs", wfs.getChildText("url"));
		assertEquals("1.1.0", wfs.getChildText("version"));
		assertEquals("true", wfs.getChild("update").getChildText("success"));
		assertEquals("bldg:Building", parameter(wfs, "GetFeature", "typeName").getChildText("value"));
		assertEquals("xmlns(bldg=http://www.opengis.net/citygml/building/1.0)", parameter(wfs, "GetFeature", "namespace").getChildText("value"));
		assertNotNull(parameter(wfs, "GetFeature", "Filter"));
		Element wcs = (Element) root.getChildren("ows").get(0);
		assertEquals("WCS", wcs.getChildText("service"));
		assertEquals("dem", parameter(wcs, "GetCoverage", "COVERAGE").getChildText("value"));
		Element cqs = (Element) root.getChildren("ows").get(2);
		assertEquals("1.0.0", cqs.getChildText("version"));
		assertEquals("bldg:Building", parameter(cqs, "GetFeature", "typeName").getChildText("value"));
		assertEquals("10", parameter(cqs, "GetFeature", "maxFeatures").getChildText("value"));
	}

	/**
	 * Returns the parameter with the given id under the request with the given id, or null if
	 * either is absent; with duplicates, the first in document order wins.
	 */
	private static Element parameter(Element ows, String request, String id) {
		for (Object r : ows.getChildren("request"))
			if (((Element) r).getAttributeValue("id").equals(request))
				for (Object p : ((Element) r).getChildren("parameter"))
					if (((Element) p).getAttributeValue("id").equals(id))
						return (Element) p;
		return null;
	}

	@Test
	public void getFeatureByGetIsShownInTheXmlExplorer() throws Exception {
		// A GET with output to the XML explorer: the tree root is the feature collection, whose
		// text includes numberOfFeatures="4".
		execute("WFS", "GetFeature", "GET", "XML document explorer");
		JDialog response = responseDialog();
		String root = find(response, JTree.class, null).getModel().getRoot().toString();
		assertTrue(root, root.startsWith("wfs:FeatureCollection") && root.contains("numberOfFeatures=\"4\""));
		assertTrue(find(response, AbstractButton.class, "save & show").isEnabled());
	}

	@Test
	public void coverageAndFeaturesAreShownInTheViewer() throws Exception {
		// Each query adds one scene; the trailing spaces in the patterns match the space scenes()
		// appends after every name, and the second pattern also fixes the order of the scenes.
		execute("WCS", "GetCoverage", "POST", "viewer visualization");
		assertTrue(scenes(".*tempGeoTiff\\d+\\.tif "));
		execute("WFS", "GetFeature", "POST", "viewer visualization");
		assertTrue(scenes(".*tempGeoTiff\\d+\\.tif .*tempGML\\d+\\.xml "));
	}

	/**
	 * @return whether the names of the viewer's scenes come to match the pattern in 30 seconds
	 */
	private static boolean scenes(String pattern) throws InterruptedException {
		// 300 rounds of 100 ms give about 30 seconds; the name list is rebuilt each round from the
		// current scenes.
		for (int i = 0; i < 300; i++) {
			String scenes = "";
			for (Iterator<VisualScene3d> it = solbelor.getViewer().getWorld().getScenes(); it.hasNext();)
				scenes += it.next().getName() + " ";
			if (scenes.matches(pattern))
				return true;
			Thread.sleep(100);
		}
		return false;
	}

	/**
	 * Clicks the buttons of the request's tab, then "execute query".
	 */
	private static void execute(String service, String request, final String... buttons) throws Exception {
		// tab runs on the test thread and selects the service in the list before any click.
		final Container tab = tab(service, request);
		// The clicks run on the event thread in the given order, so choices such as GET or POST
		// are made before execute query.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				for (String button : buttons)
					find(tab, AbstractButton.class, button).doClick();
				find(tab, AbstractButton.class, "execute query").doClick();
			}
		});
	}

	@Test
	public void serviceExceptionIsShownInsteadOfVisualized() throws Exception {
		File target = folder.newFile("response.xml");
		// The request names an unknown feature type, so the server's exception report must reach
		// the response dialog and the target file.
		importer.consume(base + "/wfs?SERVICE=WFS&REQUEST=GetFeature&typeName=app:Unknown", 1, target);
		String root = find(responseDialog(), JTree.class, null).getModel().getRoot().toString();
		assertTrue(root, root.startsWith("ExceptionReport"));
		assertTrue(new String(Files.readAllBytes(target.toPath())).contains("unknown feature type"));
	}

	@Test
	public void filterFromTheEditorSelectsFeaturesByPost() throws Exception {
		FilterGenerationGUI editor = new FilterGenerationGUI(dialog, false, new URL(base + "/wfs"));
		// One spatial operator, BBOX, is expected for the given WFS URL.
		JList spatial = find(editor, JList.class, "spatialList");
		assertEquals(1, spatial.getModel().getSize());
		assertEquals("BBOX", spatial.getModel().getElementAt(0));
		// Adding PropertyIsGreaterThan puts an operator node under the tree root; the first leaf
		// of its first child holds the property name and the first leaf of its second child the
		// literal, both edited through the model to give measuredHeight > 10.
		find(editor, JList.class, "comparisonList").setSelectedValue("PropertyIsGreaterThan", false);
		find(editor, AbstractButton.class, "add").doClick();
		JTree tree = find(editor, JTree.class, null);
		DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
		TreeNode greaterThan = ((TreeNode) model.getRoot()).getChildAt(0);
		model.valueForPathChanged(new TreePath(model.getPathToRoot(greaterThan.getChildAt(0).getChildAt(0))), "bldg:measuredHeight");
		model.valueForPathChanged(new TreePath(model.getPathToRoot(greaterThan.getChildAt(1).getChildAt(0))), "10");
		Document filter = editor.getFilterAsDocument();
		editor.dispose();

		Namespace wfs = Namespace.getNamespace("wfs", "http://www.opengis.net/wfs");
		Element query = new Element("Query", wfs).setAttribute("typeName", "bldg:Building");
		// detachRootElement takes the filter element out of its document, because a JDOM element
		// may have only one parent when addContent adopts it.
		query.addContent(filter.detachRootElement());
		Document post = new Document(new Element("GetFeature", wfs).addContent(query));
		File target = folder.newFile("features.xml");
		Handler handler = new Handler();
		// The constructor that takes a document sends it by POST; either handler callback releases
		// the latch.
		new ServiceStreamReader(dialog, handler, new URL(base + "/wfs"), post, target.getPath()).start();
		assertTrue(handler.done.await(20, TimeUnit.SECONDS));
		assertNull(handler.exception);
		// Two features, B1 and B4, pass the height filter, and the response is also written to the
		// target file.
		assertEquals("2", handler.doc.getDocumentElement().getAttribute("numberOfFeatures"));
		String written = new String(Files.readAllBytes(target.toPath()));
		assertTrue(written.contains("gml:id=\"B1\"") && written.contains("gml:id=\"B4\""));
	}

	@Test
	public void getCoverageGivesGeoTiff() throws Exception {
		// The text field of the GetCoverage tab holds the request as a key-value URL, which is
		// fetched here by GET without a document.
		String kvp = find(tab("WCS", "GetCoverage"), JTextField.class, null).getText();
		File target = folder.newFile("coverage.tif");
		Handler handler = new Handler();
		new ServiceStreamReader(dialog, handler, new URL(kvp), target.getPath()).start();
		assertTrue(handler.done.await(20, TimeUnit.SECONDS));
		assertNull(handler.exception);
		// There is no exception and no DOM document: the response is written to the target file
		// and not handed over as XML.
		assertNull(handler.doc);
		ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
		ImageInputStream in = ImageIO.createImageInputStream(target);
		reader.setInput(in);
		// The file is read back with the TIFF reader of javax.imageio; the width and the values of
		// fields 33922 and 33550 are compared with those the server is expected to write.
		assertEquals(100, reader.getWidth(0));
		TIFFDirectory tags = TIFFDirectory.createFromMetadata(reader.getImageMetadata(0));
		assertEquals(2560000, tags.getTIFFField(33922).getAsDouble(3), 0);
		assertEquals(5651000, tags.getTIFFField(33922).getAsDouble(4), 0);
		assertEquals(10, tags.getTIFFField(33550).getAsDouble(0), 1e-9);
		in.close();
	}

	/**
	 * Records the outcome of a ServiceStreamReader; awaiting the latch makes the fields written by
	 * the reader thread visible to the test thread.
	 */
	static class Handler implements ResponseHandler {
		CountDownLatch done = new CountDownLatch(1);
		org.w3c.dom.Document doc;
		Throwable exception;

		public void showResponse(org.w3c.dom.Document doc) {
			this.doc = doc;
			done.countDown();
		}

		public void showException(String url, Throwable e) {
			exception = e;
			done.countDown();
		}
	}

	/**
	 * @return the tab of the request in the panel of the service, which is selected
	 */
	private static Container tab(String service, String request) throws Exception {
		// The first list in the dialog holds the service panels; the entry whose text equals
		// service is selected, and the last match wins.
		JList list = find(dialog, JList.class, null);
		for (int i = 0; i < list.getModel().getSize(); i++)
			if (list.getModel().getElementAt(i).toString().equals(service))
				list.setSelectedIndex(i);
		JTabbedPane tabs = find((Container) list.getSelectedValue(), JTabbedPane.class, null);
		return (Container) tabs.getComponentAt(tabs.indexOfTab(request));
	}

	/**
	 * Waits for the "received service response" dialog and closes it.
	 */
	private static JDialog responseDialog() throws InterruptedException {
		JDialog response = waitFor("received service response");
		// Disposing closes the dialog, but its components stay searchable for the caller.
		response.dispose();
		return response;
	}

	/**
	 * @return the showing dialog of the title, waited for up to 20 seconds
	 */
	public static JDialog waitFor(String title) throws InterruptedException {
		// Polls all windows 200 times with 100 ms pauses; only a showing JDialog with exactly this
		// title counts.
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle()))
					return (JDialog) w;
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog " + title);
	}

	/**
	 * Adds a PropertyIsNull filter in the filter editor and saves it over the empty file: closing
	 * the overwrite question keeps the file, OK overwrites it.
	 */
	public static void savesOverOnlyAfterOk(Container editor, File file) throws Exception {
		find(editor, JList.class, "comparisonList").setSelectedValue("PropertyIsNull", false);
		find(editor, AbstractButton.class, "add").doClick();
		saveOver(editor, file, false);
		// The file was empty at first, so a length of 0 after closing the question shows nothing
		// was written.
		assertEquals(0, file.length());
		saveOver(editor, file, true);
		assertTrue(new String(Files.readAllBytes(file.toPath())).contains("PropertyIsNull"));
	}

	/**
	 * Clicks "save" below c, chooses the file in the save dialog and answers the overwrite
	 * question with OK, or closes it; returns when the click is done.
	 */
	private static void saveOver(Container c, File file, boolean ok) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		// invokeLater is used because the click opens modal dialogs that keep it running until
		// they close; the latch counts down only once the click has returned.
		SwingUtilities.invokeLater(() -> {
			find(c, AbstractButton.class, "save").doClick();
			done.countDown();
		});
		// The chooser sits inside the modal Save dialog, found by its title and driven on the
		// event thread.
		JFileChooser chooser = find(waitFor("Save"), JFileChooser.class, null);
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
		// The file exists, so approving it brings up the overwrite question.
		JDialog question = waitFor("Confirm Overwrite");
		SwingUtilities.invokeAndWait(() -> {
			if (ok)
				find(question, JOptionPane.class, null).setValue(JOptionPane.OK_OPTION);
			else
				question.dispatchEvent(new WindowEvent(question, WindowEvent.WINDOW_CLOSING));
		});
		assertTrue(done.await(20, TimeUnit.SECONDS));
	}

	@Test
	public void filterEditorOverwritesAFileOnlyAfterOk() throws Exception {
		FilterGenerationGUI editor = new FilterGenerationGUI(dialog, false, new URL(base + "/wfs"));
		savesOverOnlyAfterOk(editor, folder.newFile("filter.xml"));
		editor.dispose();
	}

	@Test
	public void failedSaveOfAResponseIsReported() throws Exception {
		execute("WFS", "GetFeature", "GET", "XML document explorer");
		JDialog response = responseDialog();
		// invokeLater is used because the save click stays in the modal chooser until it closes.
		SwingUtilities.invokeLater(() -> find(response, AbstractButton.class, "save").doClick());
		JFileChooser chooser = find(waitFor("Save"), JFileChooser.class, null);
		SwingUtilities.invokeAndWait(() -> {
			// The parent directory missing does not exist, so writing fails; the message names
			// features.xml, which shows the extension is added.
			chooser.setSelectedFile(new File(folder.getRoot(), "missing/features"));
			chooser.approveSelection();
		});
		JOptionPane message = find(waitFor("Message"), JOptionPane.class, null);
		assertTrue(String.valueOf(message.getMessage()).contains("features.xml"));
		SwingUtilities.invokeAndWait(() -> message.setValue(JOptionPane.OK_OPTION));
	}

	@Test
	public void missingConfigGivesNoServicesAndAMalformedOneIsReported() throws Exception {
		File missing = new File(folder.getRoot(), "missing.xml");
		// A config path that does not exist gives an empty service list without error.
		MainDialog empty = new MainDialog(importer, missing.getPath());
		assertEquals(0, find(empty, JList.class, null).getModel().getSize());
		// the first service added writes the file
		assertTrue(empty.createServer("WFS", base + "/wfs", "WFS"));
		empty.dispose();
		assertEquals("WFS", new SAXBuilder().build(missing).getRootElement().getChild("ows").getAttributeValue("id"));
		File malformed = folder.newFile("malformed.xml");
		Files.write(malformed.toPath(), "<webservices><ows>".getBytes());
		// The malformed file must make the constructor throw IOException and stay byte for byte as
		// written.
		try {
			new MainDialog(importer, malformed.getPath()).dispose();
			fail();
		} catch (IOException e) {
			assertEquals("<webservices><ows>", new String(Files.readAllBytes(malformed.toPath())));
		}
	}

	/**
	 * @return the first component of the type below c whose name, button text, border title or
	 *         first combo box item is the text (any if null)
	 */
	public static <T extends Component> T find(Container c, Class<T> type, String text) {
		// Searches depth first, parents before children: a child matches on its type and on either
		// its name or its label.
		for (Component child : c.getComponents()) {
			// The label is the button text, else the title of a titled border, else the first
			// combo box item; a combo box with a titled border is labeled by the border.
			String label = child instanceof AbstractButton ? ((AbstractButton) child).getText()
					: child instanceof JComponent && ((JComponent) child).getBorder() instanceof TitledBorder ? ((TitledBorder) ((JComponent) child).getBorder()).getTitle()
					: child instanceof JComboBox && ((JComboBox) child).getItemCount() > 0 ? ((JComboBox) child).getItemAt(0).toString() : null;
			if (type.isInstance(child) && (text == null || text.equals(child.getName()) || text.equals(label)))
				return type.cast(child);
			if (child instanceof Container) {
				T found = find((Container) child, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
