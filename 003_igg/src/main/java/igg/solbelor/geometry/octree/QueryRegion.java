package igg.solbelor.geometry.octree;

import java.util.List;

import javax.vecmath.Tuple3d;

/**
 * Query structure for Selection using an Octree. It should be implemented with
 * optimisation for specific shapes. 
 * 
 * 
 * 
 */
public interface QueryRegion<T extends Tuple3d> {
	/**
	 * Checks if a cell intersects with out queryshape.
	 * 
	 * @param center center of the cell
	 * @param extend extend of the cell
	 * @return
	 */
	public boolean intersects(double[] center, double extend);
	
	/**
	 * The mehtod should take a list of p and add the actual 
	 * group p to results.
	 *   
	 * 
	 * @param candidates points grouped in a octreecell or octreearray
	 * @param result point added by this method
	 * @return true if points are inserted
	 */
	public boolean select(List<T> candidates, List<T>result);
}
