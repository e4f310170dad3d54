package solbelor.plugin;

import solbelor.Solbelor;
import solbelor.SolbelorViewer;

import javax.vecmath.Point3d;

/**
 * Lets the user move through the viewer's scene. Its start() makes it the navigation of the
 * viewer of its Solbelor.
 */
public interface NavigationUnitInterface extends GUIMenuItem {

	void setSolbelor(Solbelor solbelor);

	/**
	 * Installs the navigation on the viewer's canvas and view platform.
	 */
	void attach(SolbelorViewer viewer);

	/**
	 * Removes it from the viewer again.
	 */
	void detach();

	/**
	 * Moves the view so that the sphere is seen, and orbits around its center.
	 */
	void focus(Point3d center, double radius);
}
