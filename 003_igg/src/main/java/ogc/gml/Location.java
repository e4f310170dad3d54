package ogc.gml;

import igg.ogc.gml.ReferenceSystemUnifier;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

/**
 * The coordinates of a geometry (gml:pos, gml:posList, gml:coordinates) as one flat array of
 * tuples.
 */
public class Location implements Element {

	/**
	 * When set, the readers hand every coordinate array read to it, with the srsName in force, and
	 * keep what it returns.
	 */
	public static ReferenceSystemUnifier unifier;

	private NodeElement parent;
	private double[] coordinates;
	private byte dimension;

	/**
	 * @param coordinates
	 *            dimension values per point; points with fewer than three values get z = 0
	 */
	public Location(GmlGeometry parent, double[] coordinates, byte dimension) {
		this.parent = parent;
		this.coordinates = coordinates;
		this.dimension = dimension;
	}

	public void setParent(NodeElement parent) {
		this.parent = parent;
	}

	public Point3d[] getPoints3d() {
		Point3d[] points = new Point3d[dimension < 1 ? 0 : coordinates.length / dimension];
		for (int i = 0; i < points.length; i++) {
			int j = i * dimension;
			points[i] = new Point3d(coordinates[j], dimension > 1 ? coordinates[j + 1] : 0, dimension > 2 ? coordinates[j + 2] : 0);
		}
		return points;
	}

	/**
	 * @return the points less the origin (none if origin is null)
	 */
	public Point3f[] getPoints3f(Point3d origin) {
		Point3d[] points = getPoints3d();
		Point3f[] shifted = new Point3f[points.length];
		for (int i = 0; i < points.length; i++) {
			if (origin != null)
				points[i].sub(origin);
			shifted[i] = new Point3f(points[i]);
		}
		return shifted;
	}
}
