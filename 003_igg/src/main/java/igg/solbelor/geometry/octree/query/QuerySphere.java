package igg.solbelor.geometry.octree.query;

import igg.solbelor.geometry.octree.QueryRegion;

import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;

/**
 * Definition der Suchanfrage als Kugel
 */
public class QuerySphere <T extends Tuple3d> implements QueryRegion<T>{
	
	private double[] queryCenter;
	private double queryRadius;

	public QuerySphere(double[] center, double radius) {
		queryCenter=center;
		// A negative radius is taken as its magnitude.
		queryRadius=Math.abs(radius);
	}

	/**
	 * Per-axis gaps are clamped to zero inside the cell, giving the distance to the nearest cell
	 * point, and it must be strictly below the radius. Center 500 against cell center 760, extend
	 * 250 gives 10, so radius 10 misses.
	 */
	@Override
	public boolean intersects(double[] center, double cellExtend) {
		// Bestimme den Abstand zwischen den Mittelpunkten beider Räume
		double dx = Math.abs(center[0] - queryCenter[0])-cellExtend;
		double dy = Math.abs(center[1] - queryCenter[1])-cellExtend;
		double dz = Math.abs(center[2] - queryCenter[2])-cellExtend;

		if (dx < 0)
			dx = 0;
		if (dy < 0)
			dy = 0;
		if (dz < 0)
			dz = 0;

		double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);

		if (dist < queryRadius)
			return true;
		return false;
	}

	public boolean select(List<T> source, List<T> result) {
		if (result == null || source == null)
			return false;
		Point3d c = new Point3d(queryCenter);
		int size = result.size();
		for (T s : source) {
			// The distance to the center is compared with the radius; points on the sphere count.
			double dx = s.x - c.x, dy = s.y - c.y, dz = s.z - c.z;
			if (dx * dx + dy * dy + dz * dz <= queryRadius * queryRadius)
				result.add(s);
		}
		;
		if (size < result.size())
			return true;
		return false;
	}
}
