/*
 * Checks the triangle geometry that GmlShape3d builds from polygons given as lists of rings,
 * exterior first. It checks the vertex count, the total area, that no triangle lies over the hole
 * and that every normal is +z, since all points lie at z = 5.
 */
package solbelor.portrayal.j3d;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.TriangleArray;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.junit.Test;

public class GmlShape3dTest {

	/**
	 * Integer division drops an odd trailing value.
	 */
	private static Point3f[] ring(float... xy) {
		Point3f[] ring = new Point3f[xy.length / 2];
		for (int i = 0; i < ring.length; i++)
			ring[i] = new Point3f(xy[2 * i], xy[2 * i + 1], 5f);
		return ring;
	}

	@Test
	public void triangulatesPolygonWithHoleAndLeavesOutDegenerateRings() {
		ArrayList<ArrayList<Point3f[]>> polygons = new ArrayList<ArrayList<Point3f[]>>();
		// closed 4x4 exterior, counter-clockwise, with a closed 2x2 hole and a two point ring
		polygons.add(new ArrayList<Point3f[]>(Arrays.asList(ring(0, 0, 4, 0, 4, 4, 0, 4, 0, 0),
				ring(1, 1, 1, 3, 3, 3, 3, 1, 1, 1), ring(0, 0, 1, 0))));
		// a polygon whose exterior has only two points
		polygons.add(new ArrayList<Point3f[]>(Arrays.asList(ring(9, 9, 8, 8, 9, 9), ring(1, 1, 1, 3, 3, 3))));
		GmlShape3d shape = new GmlShape3d(null, null);
		shape.setPolygonGeometry(polygons);

		GeometryArray ga = (GeometryArray) shape.getGeometry();
		assertTrue(ga instanceof TriangleArray);
		assertTrue((ga.getVertexFormat() & GeometryArray.NORMALS) != 0);
		int n = ga.getVertexCount();
		// A region with v ring corners and h holes triangulates into v + 2h - 2 triangles, so 4 +
		// 4 corners and one hole give 8; the degenerate rings add none.
		assertEquals(8 * 3, n);
		float area = 0;
		Point3f a = new Point3f(), b = new Point3f(), c = new Point3f();
		Vector3f u = new Vector3f(), v = new Vector3f(), cross = new Vector3f(), normal = new Vector3f();
		for (int i = 0; i < n; i += 3) {
			ga.getCoordinate(i, a);
			ga.getCoordinate(i + 1, b);
			ga.getCoordinate(i + 2, c);
			u.sub(b, a);
			v.sub(c, a);
			cross.cross(u, v);
			area += cross.length() / 2;
			// no triangle covers the hole
			a.add(b);
			a.add(c);
			a.scale(1f / 3);
			assertFalse(a.x > 1 && a.x < 3 && a.y > 1 && a.y < 3);
		}
		// 16 for the square minus 4 for the hole.
		assertEquals(12f, area, 1e-4);
		for (int i = 0; i < n; i++) {
			ga.getNormal(i, normal);
			assertEquals(1f, normal.z, 1e-4);
		}
	}
}
