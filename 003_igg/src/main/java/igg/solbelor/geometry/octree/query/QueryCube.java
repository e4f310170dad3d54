/*
 * Axis-aligned box query with a center and one half-width per axis. A cell passes when, on every
 * axis, the distance between centers is at most the sum of both half-widths, so touching counts;
 * points pass when inside or on the box, and select reports whether it added any.
 */
package igg.solbelor.geometry.octree.query;

import igg.solbelor.geometry.octree.QueryRegion;

import java.util.List;

import javax.vecmath.Tuple3d;

/**
 * Definition eines achsenausrichteten Suchsegments als Abfrage
 */
public class QueryCube<T extends Tuple3d> implements QueryRegion<T>{
	
	private double[] queryCenter;
	private double[] queryExtend;

	public QueryCube(double[] center, double[] extend){
		this.queryCenter=center;
		this.queryExtend=extend;
	}
	
	public boolean intersects(double[] center, double extend) {
		// Bestimme den Abstand zwischen den Mittelpunkten beider Räume
		double dx = Math.abs(center[0] - queryCenter[0])-(extend + queryExtend[0]);
		double dy = Math.abs(center[1] - queryCenter[1])-(extend + queryExtend[1]);
		double dz = Math.abs(center[2] - queryCenter[2])-(extend + queryExtend[2]);

		if (dx <= 0 && dy <= 0 && dz <= 0)
			return true;
		return false;
	}

	public boolean select(List<T> source, List<T> result) {
		if (result == null || source == null)
			return false;
		int size = result.size();
		for (T s : source) {
			// Bestimme den Abstand zwischen den Mittelpunkten beider Räume
			double dx = Math.abs(s.x - queryCenter[0])-(queryExtend[0]);
			double dy = Math.abs(s.y - queryCenter[1])-(queryExtend[1]);
			double dz = Math.abs(s.z - queryCenter[2])-(queryExtend[2]);

			if (dx <= 0 && dy <= 0 && dz <= 0)
				result.add(s);
		}
		;
		if (size < result.size())
			return true;
		return false;
	}
}
