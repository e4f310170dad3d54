/*
 * Node contract behind Octree; Octree splits its root when a non-leaf root refuses addContent.
 */
package igg.solbelor.geometry.octree;

import java.util.List;

import javax.vecmath.Tuple3d;

public interface OctreeNode<T extends Tuple3d> {
	public boolean addContent(T content);

	public boolean removeContent(T content);
	
	public void query(QueryRegion<T> query, List<T> result);
	
	public boolean isEmpty();
}
