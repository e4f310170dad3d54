package ogc.gml;

import java.util.ArrayList;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

/**
 * A closed GML ring (LinearRing, or Ring made of curves).
 */
public class GmlRing extends GmlGeometry {

	public GmlRing(String prefix, String namespace, String localName) {
		super(prefix, namespace, localName);
	}

	/**
	 * @return the points of all locations of the ring, relative to the origin, without the point
	 *         that repeats the first one at the end
	 */
	Point3f[] getRing(Point3d origin) {
		ArrayList<Location> locations = new ArrayList<Location>();
		collectLocations(locations);
		ArrayList<Point3f> ring = new ArrayList<Point3f>();
		for (Location location : locations)
			for (Point3f point : location.getPoints3f(origin))
				ring.add(point);
		if (ring.size() > 1 && ring.get(0).equals(ring.get(ring.size() - 1)))
			ring.remove(ring.size() - 1);
		return ring.toArray(new Point3f[ring.size()]);
	}
}
