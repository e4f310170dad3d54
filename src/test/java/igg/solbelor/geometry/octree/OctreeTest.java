/*
 * Tests Octree insertion, removal, splitting and queries against brute-force checks over integer
 * grids. Octree.splitCount and Octree.minCellExtend are static settings shared by all trees.
 * OctreeCell.realisedMinCellExtend is static too: it stays infinite until a cell is split and then
 * falls below the tree's extent. keepConfig saves the settings and resets that record before each
 * test, and restoreConfig puts everything back afterwards, so no test's settings reach another.
 * The queries tested are spheres, axis-aligned cubes given by a centre and half extents, free
 * cubes turned by azimut and zenit, and sphere queries sorted by distance.
 */
package igg.solbelor.geometry.octree;

import static org.junit.Assert.*;

import igg.solbelor.geometry.octree.node.OctreeCell;
import igg.solbelor.geometry.octree.query.QueryCube;
import igg.solbelor.geometry.octree.query.QueryFreeCube;
import igg.solbelor.geometry.octree.query.QuerySphere;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class OctreeTest {

	private int splitCount;
	private double minCellExtend;

	@Before
	public void keepConfig() {
		splitCount = Octree.splitCount;
		minCellExtend = Octree.minCellExtend;
		// Resetting to infinity means a test sees only the splits made by its own tree.
		OctreeCell.realisedMinCellExtend = Double.POSITIVE_INFINITY;
	}

	@After
	public void restoreConfig() {
		Octree.splitCount = splitCount;
		Octree.minCellExtend = minCellExtend;
		OctreeCell.realisedMinCellExtend = Double.POSITIVE_INFINITY;
	}

	/** Points 0..n-1 on each axis. */
	private static List<Point3d> grid(int n, int nz) {
		List<Point3d> points = new ArrayList<Point3d>();
		for (int x = 0; x < n; x++)
			for (int y = 0; y < n; y++)
				for (int z = 0; z < nz; z++)
					points.add(new Point3d(x, y, z));
		return points;
	}

	@Test
	public void sphereQueryFindsPointsOfSplitTree() {
		Octree.splitCount = 4;
		List<Point3d> points = grid(5, 5);
		Octree<Point3d> octree = new Octree<Point3d>(points);
		List<Point3d> result = new ArrayList<Point3d>();
		// The check runs both ways: every point closer than 1.5 is found, and no point farther
		// than 1.5 is returned.
		octree.query(new QuerySphere<Point3d>(new double[] { 1, 2, 3 }, 1.5), result);
		Point3d c = new Point3d(1, 2, 3);
		for (Point3d p : points)
			if (p.distance(c) < 1.5)
				assertTrue(p.toString(), result.contains(p));
		for (Point3d p : result)
			assertTrue(p.toString(), p.distance(c) <= 1.5);
		assertTrue(OctreeCell.realisedMinCellExtend < octree.getOctreeExtend());
	}

	@Test
	public void insertSplitsAndRemovesWithinBounds() {
		Octree.splitCount = 1;
		// The tree covers -8 to 8 on each axis with the bounds included: (8.01, 0, 0) is refused,
		// while the corner (8, 8, -8) is accepted.
		Octree<Point3d> octree = new Octree<Point3d>(new double[] { 0, 0, 0 }, 8);
		Point3d a = new Point3d(1, 1, 1), b = new Point3d(-1, -1, -1), c = new Point3d(5, 5, 5);
		assertTrue(octree.addContent(a));
		assertFalse(octree.addContent(new Point3d(8.01, 0, 0)));
		// A single point does not split a cell even with splitCount 1, so the record is still
		// infinite.
		assertEquals(Double.POSITIVE_INFINITY, OctreeCell.realisedMinCellExtend, 0);
		assertTrue(octree.addContent(b));
		assertEquals(1, octree.getOctreeDepth());
		// c lies in the same octant as a, so the child that holds a must split again and the depth
		// goes from 1 to 2; b lay in the opposite octant and needed only the first split.
		assertTrue(octree.addContent(c));
		assertEquals(2, octree.getOctreeDepth());
		assertTrue(octree.addContent(new Point3d(8, 8, -8)));

		List<Point3d> all = new ArrayList<Point3d>();
		// A centre of 0 and half extents of 8 cover the whole tree, so all four stored points are
		// found.
		QueryCube<Point3d> everything = new QueryCube<Point3d>(new double[] { 0, 0, 0 }, new double[] { 8, 8, 8 });
		octree.query(everything, all);
		assertEquals(4, all.size());
		assertTrue(octree.removeContent(c));
		// Removing a point a second time finds nothing and returns false.
		assertFalse(octree.removeContent(c));
		all.clear();
		octree.query(everything, all);
		assertEquals(3, all.size());
		assertFalse(all.contains(c));
	}

	@Test
	public void cellsBelowTwiceMinExtendNeverSplit() {
		Octree.splitCount = 1;
		// The tree extent of 8 is below twice the minimum of 5, so the root never splits despite
		// splitCount 1, and all 27 grid points stay in it and are found.
		Octree.minCellExtend = 5;
		Octree<Point3d> octree = new Octree<Point3d>(new double[] { 0, 0, 0 }, 8);
		octree.addContent(grid(3, 3));
		assertEquals(Double.POSITIVE_INFINITY, OctreeCell.realisedMinCellExtend, 0);
		List<Point3d> all = new ArrayList<Point3d>();
		octree.query(new QuerySphere<Point3d>(new double[] { 0, 0, 0 }, 20), all);
		assertEquals(27, all.size());
	}

	@Test
	public void cubeQueryMatchesBruteForceWithBoundaryIncluded() {
		Octree.splitCount = 4;
		List<Point3d> points = grid(5, 5);
		Octree<Point3d> octree = new Octree<Point3d>(points);
		// Around (1, 2, 3) with half extents 1, 0.5 and 2, x runs over 0 to 2, y takes only 2, and
		// z runs over 1 to 4 on the 0 to 4 grid, which gives 3 * 1 * 4 = 12 points, boundaries
		// included.
		double[] c = { 1, 2, 3 }, e = { 1, 0.5, 2 };
		List<Point3d> result = new LinkedList<Point3d>();
		octree.query(new QueryCube<Point3d>(c, e), result);
		HashSet<Point3d> expected = new HashSet<Point3d>();
		for (Point3d p : points)
			if (Math.abs(p.x - c[0]) <= e[0] && Math.abs(p.y - c[1]) <= e[1] && Math.abs(p.z - c[2]) <= e[2])
				expected.add(p);
		assertEquals(12, expected.size());
		assertEquals(expected, new HashSet<Point3d>(result));
		// Comparing sizes as well as sets rules out duplicates in the result list.
		assertEquals(expected.size(), result.size());

		result.clear();
		octree.query(new QueryCube<Point3d>(new double[] { 20, 20, 20 }, new double[] { 1, 1, 1 }), result);
		assertTrue(result.isEmpty());
	}

	@Test
	public void freeCubeTurnsTheBoxByAzimut() {
		List<Point3d> plane = grid(5, 1);
		for (Point3d p : plane)
			p.z = 2;
		Octree<Point3d> octree = new Octree<Point3d>(plane);
		// Unturned, the long half extent of 2 lies along x, so the box holds the five points of
		// the row y = 2 on the z = 2 layer; turned by pi/2 about z, it holds the five points of
		// the column x = 2.
		double[] c = { 2, 2, 2 }, e = { 2, 0.5, 0.5 };
		List<Point3d> result = new ArrayList<Point3d>();
		octree.query(new QueryFreeCube<Point3d>(c, e, 0, 0), result);
		for (Point3d p : result)
			assertEquals(2, p.y, 0);
		assertEquals(5, result.size());
		result.clear();
		octree.query(new QueryFreeCube<Point3d>(c, e, Math.PI / 2, 0), result);
		for (Point3d p : result)
			assertEquals(2, p.x, 1e-9);
		assertEquals(5, result.size());
	}

	/**
	 * The box turned about x by the zenit, then about z by the azimut, finds in a split tree just
	 * the points that lie in it when turned back.
	 */
	@Test
	public void freeCubeTurnedByAzimutAndZenitMatchesBruteForce() {
		Octree.splitCount = 4;
		List<Point3d> points = grid(7, 7);
		Octree<Point3d> octree = new Octree<Point3d>(points);
		double[] c = { 3, 3, 3 }, e = { 3, 1.1, 1.1 };
		double azimut = Math.PI / 4, zenit = Math.PI / 4;
		List<Point3d> result = new ArrayList<Point3d>();
		octree.query(new QueryFreeCube<Point3d>(c, e, azimut, zenit), result);
		// The box is turned by rotZ(azimut) times rotX(zenit); the transpose of that rotation is
		// its inverse, so it takes each offset from the centre back into the box's frame, where a
		// plain half-extent test applies.
		Matrix3d back = new Matrix3d(), x = new Matrix3d();
		back.rotZ(azimut);
		x.rotX(zenit);
		back.mul(x);
		back.transpose();
		HashSet<Point3d> expected = new HashSet<Point3d>();
		for (Point3d p : points) {
			Vector3d q = new Vector3d(p.x - c[0], p.y - c[1], p.z - c[2]);
			back.transform(q);
			if (Math.abs(q.x) <= e[0] && Math.abs(q.y) <= e[1] && Math.abs(q.z) <= e[2])
				expected.add(p);
		}
		// Asking for more than 10 expected points keeps the comparison from passing on a
		// near-empty box.
		assertTrue(expected.size() > 10);
		assertEquals(expected, new HashSet<Point3d>(result));
	}

	/** Points at one place beyond the split count stay in one cell instead of splitting it forever. */
	@Test
	public void identicalPointsBeyondTheSplitCountStayInOneCell() {
		Octree.splitCount = 4;
		// Six equal points exceed splitCount 4, yet all of them stay stored, and a seventh point
		// elsewhere is still accepted; the query finds all 7.
		Octree<Point3d> octree = new Octree<Point3d>(new double[] { 0, 0, 0 }, 8);
		for (int i = 0; i < 6; i++)
			assertTrue(octree.addContent(new Point3d(1, 1, 1)));
		assertTrue(octree.addContent(new Point3d(-1, -1, -1)));
		List<Point3d> all = new ArrayList<Point3d>();
		octree.query(new QuerySphere<Point3d>(new double[] { 0, 0, 0 }, 8), all);
		assertEquals(7, all.size());
	}

	@Test
	public void querySortedOrdersByDistanceForAnyList() {
		Octree.splitCount = 4;
		Octree<Point3d> octree = new Octree<Point3d>(grid(4, 4));
		// The centre (3, 3, 3) is itself a point of grid(4, 4), so it comes first at distance 0;
		// after it, distances must never decrease, for both an ArrayList and a LinkedList.
		Point3d c = new Point3d(3, 3, 3);
		QuerySphere<Point3d> sphere = new QuerySphere<Point3d>(new double[] { 3, 3, 3 }, 2);
		List<List<Point3d>> lists = new ArrayList<List<Point3d>>();
		lists.add(new ArrayList<Point3d>());
		lists.add(new LinkedList<Point3d>());
		for (List<Point3d> result : lists) {
			octree.querySorted(sphere, result, c);
			assertTrue(result.size() > 8);
			assertEquals(c, result.get(0));
			for (int i = 1; i < result.size(); i++)
				assertTrue(result.get(i - 1).distance(c) <= result.get(i).distance(c));
		}
		assertEquals(lists.get(0).size(), lists.get(1).size());
	}
}
