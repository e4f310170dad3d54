package igg.solbelor.extension.gml;

import static org.junit.Assert.*;

import static solbelor.plugin.importer.WebServiceImporterTest.find;
import static igg.solbelor.extension.importer.OBJImporterTest.startLater;

import igg.solbelor.extension.importer.OBJImporterTest.TestSolbelor;
import solbelor.plugin.AbstractSceneImporter;
import solbelor.portrayal.GmlScene3d;
import solbelor.portrayal.VisualScene3d;
import solbelor.portrayal.VisualWorld;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Iterator;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.Group;
import javax.media.j3d.Node;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.TriangleArray;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import ogc.gml.CityGmlSample;
import ogc.gml.util.sax.core.GmlModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Needs a display (xvfb) and the repository root as working directory (config/).
 */
public class GmlMultiSceneImporterTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * the sample's building B1 and a copy B2 beside it, both with an element no model knows; B2's
	 * wall has an empty surface member before its polygon
	 */
	private File cityModel() throws Exception {
		String sample = CityGmlSample.CITYGML;
		String b2 = sample.substring(sample.indexOf("<core:cityObjectMember>"), sample.indexOf("</core:CityModel>")).replace("35000", "35001")
				.replace("B1", "B2").replace("W1", "W2").replace("R1", "R2").replace("P1", "P2")
				.replace("<gml:MultiSurface><gml:surfaceMember>\n", "<gml:MultiSurface><gml:surfaceMember/><gml:surfaceMember>\n");
		String content = sample.replace("</core:CityModel>", b2 + "</core:CityModel>").replace("<bldg:measuredHeight", "<bldg:roofColour>red</bldg:roofColour><bldg:measuredHeight");
		return CityGmlSample.write(folder.newFile("city.gml"), content);
	}

	private static void execute(final GmlMultiSceneImporter importer, final File gml, final boolean validation) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				importer.executeImport(new File[] { gml }, validation, true, true, false);
			}
		});
	}

	/**
	 * @return the scene kept under the name once it is not the old one and shows both buildings in
	 *         LoD 1 and LoD 2
	 */
	private static GmlScene3d awaitScene(VisualWorld world, String name, VisualScene3d old) throws InterruptedException {
		while (true) {
			Thread.sleep(200);
			VisualScene3d scene = world.getScene(name);
			if (scene == null || scene == old || scene.numChildren() < 2)
				continue;
			boolean complete = true;
			for (int i = 0; i < scene.numChildren(); i++) {
				Group root = (Group) scene.getChild(i);
				complete &= root.getChild(0) instanceof Switch && ((Switch) root.getChild(0)).numChildren() == 2;
			}
			if (complete)
				return (GmlScene3d) scene;
		}
	}

	/** the triangles of the one shape below the node */
	private static Shape3D shape(Node node) {
		while (node instanceof Group && ((Group) node).numChildren() == 1)
			node = ((Group) node).getChild(0);
		assertTrue(node instanceof Shape3D);
		assertTrue(((Shape3D) node).getGeometry() instanceof TriangleArray);
		return (Shape3D) node;
	}

	@Test(timeout = 60000)
	public void importShowsEachBuildingWithItsLoDsAndReplacesTheSceneWhenImportedAgain() throws Exception {
		File gml = cityModel();
		TestSolbelor solbelor = new TestSolbelor(folder);
		solbelor.addViewer();
		VisualWorld world = solbelor.getViewer().getWorld();
		GmlMultiSceneImporter importer = (GmlMultiSceneImporter) solbelor.getViewer().getImporterByClassPath(GmlMultiSceneImporter.class.getCanonicalName());
		String name = gml.toURI().toString();

		execute(importer, gml, false);
		GmlScene3d scene = awaitScene(world, name, null);
		assertEquals(2, scene.numChildren());
		for (int i = 0; i < 2; i++) {
			Switch lods = (Switch) ((Group) scene.getChild(i)).getChild(0);
			// LoD 2 first: the wall polygon with its hole, in a shape of its own as the roof links it
			Shape3D wall = shape(lods.getChild(0));
			assertEquals(7 * 3, ((GeometryArray) wall.getGeometry()).getVertexCount());
			assertSame(scene.getGml().getElement("P" + (i + 1)), wall.getUserData());
			// LoD 1: the solid's square and triangle
			assertEquals(3 * 3, ((GeometryArray) shape(lods.getChild(1)).getGeometry()).getVertexCount());
			assertNotNull(shape(lods.getChild(1)).getAppearance());
		}
		// the import ends by fitting the LoD ranges to the scenes
		while (world.getLodControl().getWeights()[0] != 180)
			Thread.sleep(100);
		// the schema learned from the file is kept beside it
		assertEquals(GmlModel.DATA, GmlModel.load(new File(gml + ".xsa").toURI()).getKind("roofColour"));

		File log = new File(gml + ".log");
		execute(importer, gml, true);
		GmlScene3d again = awaitScene(world, name, scene);
		assertNull(scene.getParent());
		Iterator<VisualScene3d> scenes = world.getScenes();
		assertSame(again, scenes.next());
		assertFalse(scenes.hasNext());
		// the validation messages are logged beside the file as they are shown
		while (!new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("error(s)"))
			Thread.sleep(100);
		assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("cvc-elt.1"));
		solbelor.dispose();
	}

	/** An import whose file choice is cancelled leaves the texture catalogue unblocked. */
	@Test(timeout = 60000)
	public void cancelledChoiceReleasesTheTextureCatalogue() throws Exception {
		TestSolbelor solbelor = new TestSolbelor(folder);
		solbelor.addViewer();
		final AbstractSceneImporter importer = solbelor.getViewer().getImporterByClassPath(GmlMultiSceneImporter.class.getCanonicalName());
		startLater(importer);
		JFileChooser chooser = null;
		while (chooser == null) {
			Thread.sleep(100);
			for (Window window : Window.getWindows())
				if (window instanceof JDialog && window.isShowing() && chooser == null)
					chooser = find((JDialog) window, JFileChooser.class, null);
		}
		final JFileChooser cancel = chooser;
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				cancel.cancelSelection();
			}
		});
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
		assertFalse(solbelor.getTextureCatalogue().isBlocked());
		solbelor.dispose();
	}
}
