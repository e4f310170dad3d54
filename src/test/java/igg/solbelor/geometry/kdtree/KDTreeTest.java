/*
 * Tests KDTree.insert, which returns the point already stored when a new point lies close enough
 * to it, and the octant slot that KDTreeNode.getSectionIndex gives.
 */
package igg.solbelor.geometry.kdtree;

import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import javax.vecmath.Point3f;

import org.junit.Test;

public class KDTreeTest {

	@Test
	public void insertMergesPointsWithinEpsilon() {
		KDTree tree = new KDTree();
		Point3f a = new Point3f(0, 0, 0), b = new Point3f(5, 5, 5), c = new Point3f(5, -5, 5);
		assertSame(a, tree.insert(a));
		assertSame(b, tree.insert(b));
		assertSame(c, tree.insert(c));
		// An offset of up to 0.01 on an axis merges with a, while d, 0.02 above b in z, is stored
		// as a point of its own.
		assertSame(a, tree.insert(new Point3f(0.005f, -0.005f, 0.01f)));
		assertSame(b, tree.insert(new Point3f(5, 5, 5)));
		assertSame(c, tree.insert(new Point3f(5.009f, -5, 4.995f)));
		Point3f d = new Point3f(5, 5, 5.02f);
		assertSame(d, tree.insert(d));
		assertSame(d, tree.insert(new Point3f(5, 5, 5.02f)));
	}

	@Test
	public void eachOctantHasItsOwnChild() {
		KDTreeNode origin = new KDTreeNode(new Point3f(), null);
		Set<Integer> slots = new HashSet<Integer>();
		for (int s = 0; s < 8; s++) {
			// Bits 0, 1 and 2 of s choose the sign of x, y and z, which gives one point in each
			// octant.
			Point3f p = new Point3f((s & 1) == 0 ? -1 : 1, (s & 2) == 0 ? -1 : 1, (s & 4) == 0 ? -1 : 1);
			int slot = origin.getSectionIndex(new KDTreeNode(p, null));
			assertTrue(slot >= 0 && slot < 8);
			slots.add(slot);
		}
		assertEquals(8, slots.size());
		// A point equal to the node falls into the same slot as the all-positive octant.
		assertEquals(origin.getSectionIndex(new KDTreeNode(new Point3f(1, 1, 1), null)),
				origin.getSectionIndex(new KDTreeNode(new Point3f(0, 0, 0), null)));
	}
}
