package igg.solbelor.geometry.octree.query.support;

import javax.vecmath.Tuple3d;

/**
 * Orders positions by their straight-line distance to the origin given at construction. The
 * distance is computed once and never updated.
 */
public class DistanceTuple<T extends Tuple3d> implements Comparable<DistanceTuple<T>>{

	private double distance;
	private T pos;
	
	public DistanceTuple(T origin, T pos) {
		double dx = origin.x - pos.x;
		double dy = origin.y - pos.y;
		double dz = origin.z - pos.z;
		
		// Example: origin (0,0,0) and pos (1,2,2) give sqrt(9) = 3.
		this.distance = Math.sqrt(dx*dx+dy*dy+dz*dz);
		this.pos = pos;
	}

	public T getPos() {
		return pos;
	}

	/**
	 * Vergleicht die Distanzen der beiden Tuples zueinander.
	 * @return -1 if this.distance < o.distance
	 * 0 if this.distance == o.distance
	 * 1 if this.distance > o.distance
	 */
	@Override
	public int compareTo(DistanceTuple<T> o) {
		if(this.distance<o.distance)
			return -1;
		if(this.distance>o.distance)
			return 1;
		return 0;
	}

}
