/*
 * Checks that the level-of-detail control picks a building's LoD by the distance of the view, and
 * that a static LoD set later overrides that choice. The test shows a viewer in a frame and wraps
 * a building with a 10 m bounding cube in an LoDGroup that has shapes for LoD 1 and LoD 2. It adds
 * the group's root to a scene, sets fixed ranges, moves the view with refreshLightBounds and then
 * polls the group's Switch until it shows the expected child.
 */
package igg.ogc.gml.citygml.lod;

import static org.junit.Assert.*;

import solbelor.SolbelorViewer;
import solbelor.plugin.AbstractPickingOperator;
import solbelor.plugin.AbstractSceneExporter;
import solbelor.plugin.AbstractSceneImporter;
import solbelor.plugin.AbstractSceneOperator;
import solbelor.plugin.NavigationUnitInterface;
import solbelor.plugin.navigation.MouseNavigation;
import solbelor.portrayal.VisualScene3d;

import java.util.Collections;

import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.swing.JFrame;
import javax.vecmath.Point3d;

import ogc.gml.Document;
import ogc.gml.GmlFeature;

import org.junit.Test;

/**
 * Needs a display (xvfb).
 */
public class LevelOfDetailControlTest {

	/**
	 * Polls every 50 ms for at most 100 tries, about 5 s, and then returns whatever child is
	 * shown, so a wrong choice fails in the assertion instead of hanging the test.
	 */
	private static int shownChild(Switch lods, int expected) throws InterruptedException {
		for (int i = 0; i < 100 && lods.getWhichChild() != expected; i++)
			Thread.sleep(50);
		return lods.getWhichChild();
	}

	@Test
	public void switchesTheLoDByDistanceOfTheView() throws Exception {
		SolbelorViewer viewer = new SolbelorViewer(null, Collections.<AbstractSceneImporter>emptyList(),
				Collections.<AbstractSceneExporter>emptyList(), Collections.<AbstractSceneOperator>emptyList(),
				Collections.<AbstractPickingOperator>emptyList(), Collections.<NavigationUnitInterface>emptyList());
		JFrame frame = new JFrame();
		frame.add(viewer);
		frame.setSize(300, 300);
		frame.setVisible(true);
		viewer.setNavigationUnit(new MouseNavigation());

		GmlFeature building = new GmlFeature("Building") {
			public float[] getBCube() {
				return new float[] { -5, -5, 0, 5, 5, 10 };
			}
		};
		new Document().setRoot(building);
		LoDGroup group = new LoDGroup(building);
		group.addLodJ3DNode(1, new Shape3D());
		group.addLodJ3DNode(2, new Shape3D());
		LevelOfDetailControl control = viewer.getWorld().getLodControl();
		assertFalse(control.integrate(building, group, null));

		VisualScene3d scene = new VisualScene3d(viewer.getWorld());
		scene.setName("file:/building.gml");
		scene.addChild(group.getRoot());
		viewer.addScene(scene);
		// LoD 2 up to 100, LoD 1 up to 200
		control.setLoDWeights(new double[] { 0, 0, 200, 100, 0, 0 }, LevelOfDetailControl.FIXED_RANGES);
		// The Switch is the first child of the group's root, and the assertions below read child 0
		// as LoD 2 and child 1 as LoD 1.
		Switch lods = (Switch) group.getRoot().getChild(0);

		Point3d center = new Point3d(0, 0, 5);
		viewer.refreshLightBounds(center, 20);
		// Radius 20 puts the view at the distance 50 that the message names, under the 100 limit
		// of LoD 2, so child 0 shows; radius 60 gives 150, between 100 and 200, so child 1 (LoD 1)
		// shows.
		assertEquals("LoD 2 at 50", 0, shownChild(lods, 0));
		viewer.refreshLightBounds(center, 60);
		assertEquals("LoD 1 at 150", 1, shownChild(lods, 1));
		// a static LoD, chosen after the distance chose another, is shown by the switch's mask
		group.setStaticLoD(2);
		// The static LoD puts the Switch into CHILD_MASK mode, and its mask then holds only child
		// 0, the LoD 2 shape.
		assertEquals("static LoD 2", Switch.CHILD_MASK, shownChild(lods, Switch.CHILD_MASK));
		assertEquals("{0}", lods.getChildMask().toString());
		frame.dispose();
	}
}
