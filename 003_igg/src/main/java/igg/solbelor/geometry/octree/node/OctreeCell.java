package igg.solbelor.geometry.octree.node;

import igg.solbelor.geometry.octree.Octree;
import igg.solbelor.geometry.octree.OctreeNode;
import igg.solbelor.geometry.octree.QueryRegion;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Tuple3d;

/**
 * Leaf holding points directly. Its parent replaces it with an OctreeNodeImpl via split once it
 * refuses an add.
 */
public class OctreeCell<T extends Tuple3d> implements OctreeNode<T> {
	
	private ArrayList<T> content;
	private double[] center;
	private double cellExtend;
	/**
	 * Smallest half extend produced by any split in any tree. It stays infinite until the first
	 * split.
	 */
	public static double realisedMinCellExtend = Double.POSITIVE_INFINITY;

	public OctreeCell(double[] center, double cellExtend) {
		this.center=center;
		this.cellExtend=Math.abs(cellExtend);
	}

	/**
	 * Teile diese Zelle und liefere die neue generierte Node
	 */
	public OctreeNodeImpl<T> split() {

		OctreeNodeImpl<T> node=new OctreeNodeImpl<T>(center, cellExtend);
		if (realisedMinCellExtend > cellExtend / 2)
			realisedMinCellExtend = cellExtend / 2;
		
		for (int index = 0; index < content.size(); index++) {
			node.addContent(content.get(index));
		}
		return node;
	}

	public boolean addContent(T content) {
		if(this.content==null)
			this.content=new ArrayList<T>();
		// A refused add is the parent's signal to split. Cells smaller than twice minCellExtend
		// never refuse and grow past splitCount, nor do cells whose first point equals the new
		// one, since no split could part them.
		if(this.content.size()>=Octree.splitCount&&!(cellExtend<2*Octree.minCellExtend)&&!content.equals(this.content.get(0)))
			return false;
		return this.content.add(content);
	}

	public void query(QueryRegion<T> query, List<T> result) {
		if (query.intersects(center, cellExtend)) {
			// Content is null until the first add, and select then adds nothing.
			query.select(content, result);
		}
	}

	public boolean removeContent(T content) {
		return this.content.remove(content);
	}

	public boolean isEmpty() {
		if(content==null||content.isEmpty())
			return true;
		return false;
	}

}
