package ogc.gml;

import solbelor.portrayal.GmlScene3d;
import solbelor.portrayal.j3d.GmlShape3d;

import java.util.ArrayList;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.LineStripArray;
import javax.media.j3d.Node;
import javax.media.j3d.PointArray;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

/**
 * A GML geometry that can be shown, and the plain kind for aggregates (MultiSurface, Solid, ...)
 * whose parts are shown.
 */
public class GmlGeometry extends GmlAbstractGeometry implements Visualizable {

	private Node j3dNode;

	public GmlGeometry(String prefix, String namespace, String localName) {
		super(prefix, namespace, localName);
	}

	public Node getJ3DNode() {
		return j3dNode;
	}

	public void setJ3DNode(Node node) {
		j3dNode = node;
	}

	/**
	 * @return null: no node is built here; a geometry is shown through the polygons of its
	 *         surfaces (see {@link GmlSurface#getGeometry()}), curves and points
	 */
	public Node visualize(GmlScene3d scene) throws Exception {
		return null;
	}

	/**
	 * @return a shape of all points of this geometry, relative to the document origin, as one line
	 *         strip or as points; null if there are too few points for it
	 */
	Node visualizePoints(GmlScene3d scene, boolean line) {
		ArrayList<Location> locations = new ArrayList<Location>();
		collectLocations(locations);
		ArrayList<Point3f> points = new ArrayList<Point3f>();
		Point3d origin = locations.isEmpty() ? null : getOrigin(locations.get(0));
		for (Location location : locations)
			for (Point3f point : location.getPoints3f(origin))
				points.add(point);
		int count = points.size();
		if (count < (line ? 2 : 1))
			return null;
		GeometryArray geometry = line ? new LineStripArray(count, GeometryArray.COORDINATES, new int[] { count }) : new PointArray(count, GeometryArray.COORDINATES);
		geometry.setCoordinates(0, points.toArray(new Point3f[count]));
		GmlShape3d shape = new GmlShape3d(scene, this);
		shape.setGeometry(geometry);
		return shape;
	}
}
