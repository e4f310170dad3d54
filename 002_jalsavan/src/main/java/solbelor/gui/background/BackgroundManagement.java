package solbelor.gui.background;

import java.awt.Color;

import javax.media.j3d.Background;
import javax.media.j3d.BoundingSphere;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;

/**
 * The background of a viewer: a colour behind everything, wherever the view is.
 */
public class BackgroundManagement {
	private Background background;

	public BackgroundManagement(Color color) {
		background = new Background(new Color3f(color));
		background.setApplicationBounds(new BoundingSphere(new Point3d(), Double.POSITIVE_INFINITY));
	}

	/**
	 * @return the node to place into the viewer's scene graph
	 */
	public Background getBackground() {
		return background;
	}
}
