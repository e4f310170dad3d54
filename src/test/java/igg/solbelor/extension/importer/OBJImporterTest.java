package igg.solbelor.extension.importer;

import static org.junit.Assert.*;

import solbelor.Solbelor;
import solbelor.gui.preferences.PreferencesDialog;
import solbelor.plugin.AbstractSceneImporter;
import solbelor.portrayal.VisualScene3d;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.media.j3d.Group;
import javax.media.j3d.Node;
import javax.media.j3d.Shape3D;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.filter.ElementFilter;
import org.jdom.input.SAXBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Needs a display (xvfb) and the repository root as working directory: the program reads its
 * plug-ins, menu and OBJ definitions from config/ there.
 */
public class OBJImporterTest {

	private static final Namespace GML = Namespace.getNamespace("http://www.opengis.net/gml");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** records its last files in preferences of its own in the folder, not in config/solbelor.xml */
	public static class TestSolbelor extends Solbelor {
		private PreferencesDialog preferences;

		public TestSolbelor(TemporaryFolder folder) throws Exception {
			File file = folder.newFile("solbelor.xml");
			Files.write(file.toPath(), "<preferences/>".getBytes("UTF-8"));
			preferences = new PreferencesDialog(this, file.toURI().toURL());
		}

		public PreferencesDialog getPreferencesDialog() {
			return preferences;
		}
	}

	@Test(timeout = 60000)
	public void importsTheObjAsGmlIntoTheViewer() throws Exception {
		File obj = folder.newFile("house.obj");
		Files.write(obj.toPath(), ("v 0 0 0\nv 4 0 0\nv 4 3 0\nv 0 3 0\nv 2 5 0\nvt 0 0\nvt 1 0\nvt 1 1\nvn 0 0 1\n"
				+ "g wall\nf 1/1/1 2/2/1 3/3/1 4/3/1\ng roof\nf 4 3 5\ng porch\nf 1//1 2//1 5//1\nl 1 5\np 2 3 5\n").getBytes("US-ASCII"));
		Solbelor solbelor = new TestSolbelor(folder);
		// the program opens a file given at start with every importer whose filter takes it
		solbelor.addViewer(obj);

		List<?> members = new SAXBuilder().build(new File(obj + ".gml")).getRootElement().getChildren("featureMember", GML);
		assertEquals(5, members.size());
		Element wall = (Element) ((Element) members.get(0)).getChildren().get(0);
		assertEquals("Building", wall.getName());
		assertEquals("wall", wall.getChildText("name"));
		assertEquals("0.0 0.0 0.0 0.0 0.0 3.0 4.0 0.0 3.0 4.0 0.0 0.0 0.0 0.0 0.0", text(wall, "posList"));
		assertEquals("roof", ((Element) ((Element) members.get(1)).getChildren().get(0)).getChildText("name"));
		// faces written v//vn, without texture coordinates
		assertEquals("porch", ((Element) ((Element) members.get(2)).getChildren().get(0)).getChildText("name"));
		assertEquals("0.0 0.0 0.0 2.0 0.0 5.0 4.0 0.0 0.0 0.0 0.0 0.0", text((Element) members.get(2), "posList"));
		assertEquals("2.0 0.0 5.0 0.0 0.0 0.0", text((Element) members.get(3), "posList"));
		assertEquals("2.0 0.0 5.0", text((Element) members.get(4), "pos"));

		// the GML importer puts the written file into the viewer as a scene of its own
		String name = new File(obj + ".gml").toURI().toString();
		Set<String> kinds = new TreeSet<String>();
		while (kinds.size() < 3) {
			Thread.sleep(200);
			kinds.clear();
			VisualScene3d scene = solbelor.getViewer().getWorld().getScene(name);
			if (scene != null)
				collect(scene, kinds);
		}
		assertEquals("[Line, Point, Triangle]", kinds.toString());
	}

	/** the text of the last element of the name below the element */
	private static String text(Element element, String name) {
		String text = null;
		for (Iterator<?> i = element.getDescendants(new ElementFilter(name, GML)); i.hasNext();)
			text = ((Element) i.next()).getText();
		return text;
	}

	/** starts the importer on the event thread, as choosing its menu item does */
	public static void startLater(final AbstractSceneImporter importer) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					importer.start();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	/** the kinds of primitives that the shapes below the node draw */
	private static void collect(Node node, Set<String> kinds) {
		if (node instanceof Shape3D)
			for (Enumeration<?> e = ((Shape3D) node).getAllGeometries(); e.hasMoreElements();)
				kinds.add(e.nextElement().getClass().getSimpleName().replaceAll("Indexed|Strip|Fan|Array", ""));
		else if (node instanceof Group)
			for (Enumeration<?> e = ((Group) node).getAllChildren(); e.hasMoreElements();)
				collect((Node) e.nextElement(), kinds);
	}

	@Test(timeout = 60000)
	public void missingObjShowsTheErrorDialog() throws Exception {
		Solbelor solbelor = new TestSolbelor(folder);
		solbelor.addViewer();
		final AbstractSceneImporter importer = solbelor.getViewer().getImporterByClassPath(OBJImporter.class.getCanonicalName());
		File missing = new File(folder.getRoot(), "missing.obj");
		importer.setAutomaticOpenFile(missing);
		startLater(importer);
		JDialog dialog = null;
		while (dialog == null) {
			Thread.sleep(100);
			for (Window window : Window.getWindows())
				if (window instanceof JDialog && window.isShowing() && "FileNotFoundException".equals(((JDialog) window).getTitle()))
					dialog = (JDialog) window;
		}
		dialog.dispose();
		assertFalse(new File(missing + ".gml").exists());
	}
}
