package solbelor.plugin.navigation;

import solbelor.Solbelor;
import solbelor.SolbelorViewer;
import solbelor.plugin.NavigationUnitInterface;

import javax.media.j3d.BoundingSphere;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import com.sun.j3d.utils.behaviors.vp.OrbitBehavior;

/**
 * Moves the view with the mouse: the left button orbits around the center of the sphere last
 * focused, the right button pans, the middle button and the wheel zoom.
 */
public class MouseNavigation implements NavigationUnitInterface {
	private Solbelor solbelor;
	private SolbelorViewer viewer;
	private OrbitBehavior orbit;

	public void setSolbelor(Solbelor solbelor) {
		this.solbelor = solbelor;
	}

	/**
	 * Makes this the navigation of the Solbelor's viewer.
	 */
	public void start() {
		solbelor.getViewer().setNavigationUnit(this);
	}

	public void attach(SolbelorViewer viewer) {
		this.viewer = viewer;
		orbit = new OrbitBehavior(viewer.getCanvas(), OrbitBehavior.REVERSE_ALL | OrbitBehavior.PROPORTIONAL_ZOOM);
		orbit.setSchedulingBounds(new BoundingSphere(new Point3d(), Double.POSITIVE_INFINITY));
		viewer.getUniverse().getViewingPlatform().setViewPlatformBehavior(orbit);
	}

	public void detach() {
		viewer.getUniverse().getViewingPlatform().setViewPlatformBehavior(null);
		viewer = null;
		orbit = null;
	}

	/**
	 * Looks down on the center from the south, from a distance that shows the whole sphere.
	 */
	public void focus(Point3d center, double radius) {
		double distance = 2.5 * radius;
		Point3d eye = new Point3d(center.x, center.y + 0.6 * distance, center.z + 0.8 * distance);
		Transform3D look = new Transform3D();
		look.lookAt(eye, center, new Vector3d(0, 1, 0));
		look.invert();
		viewer.getUniverse().getViewingPlatform().getViewPlatformTransform().setTransform(look);
		orbit.setRotationCenter(center);
		// a drag across the canvas pans about the distance to the center
		orbit.setTransFactors(distance / 5, distance / 5);
	}

	public String getId() {
		return "MouseNavigation";
	}

	public String getGroupId() {
		return "navigation";
	}

	public String getDescription() {
		return "orbit, pan and zoom with the mouse";
	}
}
