package solbelor.portrayal.j3d;

import solbelor.portrayal.GmlScene3d;

import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;

import java.util.ArrayList;

import javax.media.j3d.Shape3D;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;

import ogc.gml.Visualizable;

/**
 * The shape of gml geometries in a scene; its user data is the geometry it shows (may be null).
 */
public class GmlShape3d extends Shape3D {

	/** the scene the shape is shown in */
	private GmlScene3d scene;

	public GmlShape3d(GmlScene3d scene, Visualizable userData) {
		this.scene = scene;
		setUserData(userData);
		// a shape that is already live may be merged into another (geometries read) or get the
		// portrayal of its geometry, or texture coordinates
		setCapability(ALLOW_GEOMETRY_READ);
		setCapability(ALLOW_GEOMETRY_WRITE);
		setCapability(ALLOW_APPEARANCE_WRITE);
	}

	/**
	 * Sets the triangulated polygons, with normals, as geometry. Each polygon is a list of rings:
	 * the exterior first, then the holes. A last point equal to the first is dropped; rings with
	 * fewer than three points are left out, and so is a polygon whose exterior is.
	 */
	public void setPolygonGeometry(ArrayList<ArrayList<Point3f[]>> polygons) {
		setPolygonGeometry(polygons, null);
	}

	/**
	 * As {@link #setPolygonGeometry(ArrayList)}, with texture coordinates: for each ring of each
	 * polygon, s and t of its points in turn (a repeated last point may keep its pair); the points
	 * of a ring given none, or too few, get 0 0.
	 */
	public void setPolygonGeometry(ArrayList<ArrayList<Point3f[]>> polygons, ArrayList<ArrayList<float[]>> textureCoordinates) {
		ArrayList<Point3f> points = new ArrayList<Point3f>();
		ArrayList<TexCoord2f> coordinates = new ArrayList<TexCoord2f>();
		ArrayList<Integer> rings = new ArrayList<Integer>();
		ArrayList<Integer> contours = new ArrayList<Integer>();
		for (int p = 0; p < polygons.size(); p++) {
			int contour = 0;
			for (int r = 0; r < polygons.get(p).size(); r++) {
				Point3f[] ring = polygons.get(p).get(r);
				float[] st = textureCoordinates != null && p < textureCoordinates.size() && r < textureCoordinates.get(p).size() ? textureCoordinates.get(p).get(r) : null;
				int length = ring.length;
				if (length > 0 && ring[0].equals(ring[length - 1]))
					length--;
				if (length < 3) {
					if (contour == 0)
						break;
					continue;
				}
				for (int i = 0; i < length; i++) {
					points.add(ring[i]);
					coordinates.add(st != null && st.length >= 2 * length ? new TexCoord2f(st[2 * i], st[2 * i + 1]) : new TexCoord2f());
				}
				rings.add(length);
				contour++;
			}
			if (contour > 0)
				contours.add(contour);
		}
		if (points.isEmpty())
			return;
		GeometryInfo gi = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
		gi.setCoordinates(points.toArray(new Point3f[points.size()]));
		gi.setStripCounts(toArray(rings));
		gi.setContourCounts(toArray(contours));
		if (textureCoordinates != null) {
			gi.setTextureCoordinateParams(1, 2);
			gi.setTextureCoordinates(0, coordinates.toArray(new TexCoord2f[coordinates.size()]));
		}
		new NormalGenerator().generateNormals(gi);
		setGeometry(gi.getGeometryArray());
	}

	private static int[] toArray(ArrayList<Integer> list) {
		int[] array = new int[list.size()];
		for (int i = 0; i < array.length; i++)
			array[i] = list.get(i);
		return array;
	}
}
