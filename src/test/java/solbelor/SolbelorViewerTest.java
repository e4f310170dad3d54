/*
 * Checks SolbelorViewer built with no first argument and only the given importers. It covers
 * finding importers by class name, the scene registry of its VisualWorld with the level of detail
 * statistics, and how a MouseNavigation unit aims the view platform at a document's bounding
 * sphere. scene() gives each scene a fixed bounding sphere, so the sizes the world measures are
 * known in advance.
 */
package solbelor;

import static org.junit.Assert.*;

import solbelor.plugin.AbstractPickingOperator;
import solbelor.plugin.AbstractSceneExporter;
import solbelor.plugin.AbstractSceneImporter;
import solbelor.plugin.AbstractSceneOperator;
import solbelor.plugin.NavigationUnitInterface;
import solbelor.plugin.navigation.MouseNavigation;
import solbelor.portrayal.VisualScene3d;
import solbelor.portrayal.VisualWorld;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

import javax.media.j3d.BoundingSphere;
import javax.media.j3d.Transform3D;
import javax.swing.filechooser.FileFilter;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.Test;

/**
 * Needs a display (xvfb).
 */
public class SolbelorViewerTest {

	/**
	 * Minimal importer that only supplies identifiers; the viewer is expected to hold its own
	 * instance of this class, not the one passed in.
	 */
	public static class Importer extends AbstractSceneImporter {
		protected void buildScene() {
		}
		public FileFilter getImportFilter() {
			return null;
		}
		public String getSimpleName() {
			return "test";
		}
		public String getId() {
			return "test";
		}
		public String getGroupId() {
			return null;
		}
		public String getDescription() {
			return "test";
		}
	}

	private static SolbelorViewer viewer(AbstractSceneImporter... importer) {
		return new SolbelorViewer(null, Arrays.asList(importer), Collections.<AbstractSceneExporter>emptyList(),
				Collections.<AbstractSceneOperator>emptyList(), Collections.<AbstractPickingOperator>emptyList(),
				Collections.<NavigationUnitInterface>emptyList());
	}

	/**
	 * Automatic bounds are off so the world measures the sphere set here; for radius r the sphere
	 * touches the origin and reaches to 2r on the x axis.
	 */
	private static VisualScene3d scene(VisualWorld world, String name, double radius) {
		VisualScene3d scene = new VisualScene3d(world);
		scene.setName(name);
		scene.setBoundsAutoCompute(false);
		scene.setBounds(new BoundingSphere(new Point3d(radius, 0, 0), radius));
		return scene;
	}

	@Test
	public void keepsCopiesOfTheImporters() {
		Importer importer = new Importer();
		SolbelorViewer viewer = viewer(importer);
		AbstractSceneImporter copy = viewer.getImporterByClassPath(Importer.class.getCanonicalName());
		assertTrue(copy instanceof Importer);
		assertNotSame(importer, copy);
		assertNull(viewer.getImporterByClassPath("no.such.Importer"));
	}

	@Test
	public void worldKeepsScenesByName() {
		SolbelorViewer viewer = viewer();
		VisualWorld world = viewer.getWorld();
		VisualScene3d a = scene(world, "file:/a.gml", 1);
		VisualScene3d b = scene(world, "file:/b.gml", 3);
		viewer.addScene(a);
		viewer.addScene(b);
		// Scenes are keyed by name; radii 1 and 3 give the mean scene size (1 + 3) / 2 = 2 checked
		// next.
		assertSame(a, world.getScene("file:/a.gml"));
		// the level of detail control measures the scenes of its world
		assertEquals(2, world.getLodControl().getMeanSceneSize(), 1e-6);

		// loading a document again replaces its scene
		VisualScene3d again = scene(world, "file:/a.gml", 5);
		viewer.addScene(again);
		assertNull(a.getParent());
		// The replaced scene is detached, and its successor under the same name comes after b in
		// iteration rather than taking a's place.
		Iterator<VisualScene3d> scenes = world.getScenes();
		assertSame(b, scenes.next());
		assertSame(again, scenes.next());
		assertFalse(scenes.hasNext());

		world.removeScene("file:/b.gml");
		assertNull(b.getParent());
		assertNull(world.getScene("file:/b.gml"));
		// Only the radius-5 scene is left, so the median is 5.
		assertEquals(5, world.getLodControl().getMedianSceneSize(), 1e-6);
	}

	@Test
	public void navigationLooksAtTheSphereOfTheDocument() {
		SolbelorViewer viewer = viewer();
		MouseNavigation navigation = new MouseNavigation();
		viewer.setNavigationUnit(navigation);
		assertNotNull(viewer.getUniverse().getViewingPlatform().getViewPlatformBehavior());

		// documents have z up; the view platform y up
		viewer.refreshLightBounds(new Point3d(100, 200, 10), 50);
		// The center (100, 200, 10) in z-up coordinates becomes (100, 10, -200) on the y-up
		// platform, as toCenter uses it; the eye must look straight at it from above, at distance
		// 125, that is 2.5 times the radius 50.
		Transform3D look = new Transform3D();
		viewer.getUniverse().getViewingPlatform().getViewPlatformTransform().getTransform(look);
		Point3d eye = new Point3d();
		look.transform(eye);
		Vector3d sight = new Vector3d(0, 0, -1);
		look.transform(sight);
		Vector3d toCenter = new Vector3d(100 - eye.x, 10 - eye.y, -200 - eye.z);
		assertEquals(0, sight.angle(toCenter), 1e-6);
		assertTrue(eye.y > 10);
		assertEquals(125, toCenter.length(), 1e-6);

		// Replacing the navigation unit must still leave a platform behavior installed.
		viewer.setNavigationUnit(new MouseNavigation());
		assertNotNull(viewer.getUniverse().getViewingPlatform().getViewPlatformBehavior());
	}
}
