package igg.solbelor.geometry.octree;

import igg.solbelor.geometry.octree.node.OctreeCell;
import igg.solbelor.geometry.octree.node.OctreeNodeImpl;
import igg.solbelor.geometry.octree.query.support.DistanceTuple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Tuple3d;

/**
 * The(a) magical octree is the main Octree structure itself. It is the access
 * point to the cell structure and you use this class to query for spatial
 * objects.
 * 
 * 
 */
public class Octree<T extends Tuple3d> {

	/**
	 *  config ::define how many p's must be in a cell before it splits.
	 */
	public static int splitCount = 50;

	/**
	 * config ::define the smallest sized cell.
	 * 
	 */
	public static double minCellExtend = 0.0f;

	/**
	 * the root node of this structure.
	 */
	private OctreeNode<T> root;

	/**
	 * the center of the root structure.
	 */
	private double[] center;

	/**
	 * the extend of the MC cell from the center in space.
	 */
	private double extend;

	/**
	 * Set false and never changed in this class. When true, query logs and times its run.
	 */
	private boolean debug = false;

	/**
	 * Creates an octree which a center X, Y, Z and extends from it.
	 * 
	 * @param center
	 * @param extend
	 */
	public Octree(double[] center, double extend) {
		System.out.println("Initialise Octree from X" + center[0] + ",Y"+center[1]+",Z"+center[2]+" (" + extend + ")");
		System.out.println("Config :: split if # > " + splitCount + " :: min cell size ("+minCellExtend+")");

		// Copies the center, so later changes to the caller's array do not move the root.
		this.center = new double[] { center[0], center[1], center[2] };
		this.extend = extend;
		this.root = new OctreeCell<T>(this.center, extend);
	}

	/**
	 * Creates an Octree from a set of p, bounding all of them.
	 * 
	 * @param content
	 */
	public Octree(List<T> content) {
		System.out.println("Initialise Octree from " + content.getClass().getCanonicalName() + " (" + content.size() + ")");
		System.out.println("Config :: split if # > " + splitCount + " :: min cell size ("+minCellExtend+")");

		long iniTime = System.currentTimeMillis();
		// 6 components
		double[] bcube = new double[] { Double.POSITIVE_INFINITY,
				Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
				Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
				Double.NEGATIVE_INFINITY };

		// With an empty list the bounds stay infinite, so the center is NaN and the extend
		// infinite.
		for (T c : content) {
			if (c.x < bcube[0]) {
				bcube[0] = c.x;
			}
			if (c.x > bcube[3]) {
				bcube[3] = c.x;
			}

			if (c.y < bcube[1]) {
				bcube[1] = c.y;
			}
			if (c.y > bcube[4]) {
				bcube[4] = c.y;
			}

			if (c.z < bcube[2]) {
				bcube[2] = c.z;
			}
			if (c.z > bcube[5]) {
				bcube[5] = c.z;
			}
		}

		// Center is the midpoint of the bounding box. Example: x 0..4, y 0..2, z 0..1 gives center
		// (2, 1, 0.5), longest side 4 and extend 2.
		this.center = new double[] { (bcube[0] + bcube[3]) / 2.0,
				(bcube[1] + bcube[4]) / 2.0, (bcube[2] + bcube[5]) / 2.0 };
		// Extend ends up as half the longest side, so every point lies within extend of the center
		// on each axis and passes addContent's bounds check.
		this.extend = Math.abs(bcube[3] - bcube[0]);
		if (Math.abs(bcube[4] - bcube[1]) > extend) {
			extend = Math.abs(bcube[4] - bcube[1]);
		}
		if (Math.abs(bcube[5] - bcube[2]) > extend) {
			extend = Math.abs(bcube[5] - bcube[2]);
		}
		extend/=2;
		this.root = new OctreeCell<T>(this.center, extend);
		// go through all p and add them to the root. this is not the
		// most efficient way but it works for now.
		addContent(content);
		System.out.println("Octree->Initialised (" + (System.currentTimeMillis() - iniTime) / 1000.0 + "s)");
		System.out.println("Octree->realized min cell extend (" + OctreeCell.realisedMinCellExtend + ")");
	}

	/**
	 * Adds a single point into the OctreeNode structure.
	 * 
	 * @param content
	 *            position of the point to insert. This must be within the root
	 *            bounding box.
	 * @return false if the p were outside of the bounding box.
	 */
	public boolean addContent(T content) {
		// if this isn't even in the root then we automatically fail.
		if (Math.abs(content.x - center[0]) > extend || Math.abs(content.y - center[1]) > extend || Math.abs(content.z - center[2]) > extend)
			return false;

		// we know we always have a root by constructor so if the root is a
		// leaf we try to add it.
		if (this.root instanceof OctreeNodeImpl)
			return root.addContent(content);
		else {
			// add it if you can b/c this preserves the empty space
			// speedup.
			if (!this.root.addContent(content)) {
				// cell full so split. The cell will discriminate space
				// subdivison for us.
				this.root = ((OctreeCell<T>) root).split();
				// split() replaces the root, and the point is retried on the new root.
				return root.addContent(content);
			} else
				return true;
		}
	}

	/**
	 * Adds a group of p to this structure if they fall within the bounding
	 * extend of the root cell.
	 * 
	 * @param content
	 *            list of pure vertices
	 */
	public void addContent(List<T> content) {
		// An ArrayList is read by index, which avoids creating an iterator. Other lists are
		// iterated.
		if (content instanceof ArrayList) {
			for (int index = 0; index < content.size(); index++) {
				addContent(content.get(index));
			}
		} else {
			for (T p : content) {
				addContent(p);
			}
		}
	}

	/**
	 * Removes a single point.
	 * 
	 * @param content
	 * @return the result of the root node's removal
	 */
	public boolean removeContent(T content) {
		// Goes straight to the root with no bounds check, unlike insertion.
		return this.root.removeContent(content);
	}

	/**
	 * Generic query mechanism via QueryRegion implementations.
	 * 
	 * @param query
	 *            region for selection
	 * @param result
	 *            to add matching p to
	 */
	public void query(QueryRegion<T> query, List<T> result) {
		// Timing and logging happen only with debug on. A null result list is tolerated in the log
		// output.
		long iniTime = 0;
		if (this.debug) {
			System.out.println("query executed");
			iniTime = System.currentTimeMillis();
		}
		this.root.query(query, result);
		if (this.debug)
			if (result != null) {
				System.out.println("query completed (" + (System.currentTimeMillis() - iniTime) / 1000.0 + "s) " + result.size());
			} else {
				System.out.println("query completed (" + (System.currentTimeMillis() - iniTime) / 1000.0 + "s) ");
			}
	}

	/**
	 * Runs the query, then reorders result by the natural order of DistanceTuples built from
	 * center and each point. Returns only the sorting time in milliseconds. result must not be
	 * null.
	 */
	public long querySorted(QueryRegion<T> query, List<T> result, T center) {
		query(query, result);

		long startTime = System.currentTimeMillis();
		ArrayList<DistanceTuple<T>> ldp = new ArrayList<DistanceTuple<T>>(
				result.size());

		if (result instanceof ArrayList) {
			for (int index = 0; index < result.size(); index++) {
				ldp.add(new DistanceTuple<T>(center, result.get(index)));
			}
		} else {
			for (T qrp : result) {
				ldp.add(new DistanceTuple<T>(center, qrp));
			}
		}
		Collections.sort(ldp);
		// An ArrayList is overwritten in place by index. Other lists are cleared and refilled in
		// sorted order.
		if (result instanceof ArrayList) {
			for (int index = 0; index < ldp.size(); index++) {
				result.set(index, ldp.get(index).getPos());
			}
		} else {
			result.clear();
			for (int index = 0; index < ldp.size(); index++) {
				result.add(ldp.get(index).getPos());
			}
		}
		return System.currentTimeMillis() - startTime;
	}

	/**
	 * Depth is log2(extend / realised minimum cell extend), truncated. Example: extend 8 with
	 * minimum 0.5 gives 16 cells and depth 4.
	 */
	public int getOctreeDepth() {
		double cells = this.extend / OctreeCell.realisedMinCellExtend;
		return (int) (Math.log(cells) / Math.log(2));
	}

	public double getOctreeExtend(){
		return this.extend;
	}
}
