/*
 * Checks how a Shape turns a record's geometry into a GML feature named ESRI-Shapefile-Record.
 * Stub record contents hand over parts as lists of flat coordinate arrays. Each check takes the
 * geometry below the feature's first property and tests its property name, type, bounding cube or
 * points. The last test adds metadata and puts the feature into a feature collection of a
 * Document, whose origin follows from the collection's bounding cube.
 */
package esri;

import static org.junit.Assert.*;

import esri.geometry.GeometryRecordContent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

import ogc.gml.Data;
import ogc.gml.Document;
import ogc.gml.Element;
import ogc.gml.GmlCurve;
import ogc.gml.GmlFeature;
import ogc.gml.GmlGeometry;
import ogc.gml.GmlMultiPoint;
import ogc.gml.GmlPoint;
import ogc.gml.GmlProperty;
import ogc.gml.GmlSurface;
import ogc.gml.NodeElement;

import org.junit.Test;

public class ShapeTest {

	/**
	 * A closed 4 by 4 ring of x, y points from (100, 200) to (104, 204), its fifth point repeating
	 * the first; HOLE is a closed ring inside it spanning (101, 201) to (102, 202).
	 */
	private static final double[] SQUARE = { 100, 200, 104, 200, 104, 204, 100, 204, 100, 200 };
	private static final double[] HOLE = { 101, 201, 102, 201, 102, 202, 101, 201 };

	/** A shape of the given type; each part lists its coordinate arrays. */
	private static Shape shape(int type, HashMap<String, Object> metadata, double[]... parts) {
		final ArrayList<ArrayList<double[]>> geometry = new ArrayList<ArrayList<double[]>>();
		for (double[] part : parts)
			geometry.add(new ArrayList<double[]>(Arrays.asList(part)));
		return shape(type, metadata, geometry);
	}

	private static Shape shape(int type, HashMap<String, Object> metadata, final ArrayList<ArrayList<double[]>> geometry) {
		// The stub serves only the geometry; getCoordinates returns null and getLength 0.
		return new Shape(new GeometryRecordContent(type) {
			public ArrayList<ArrayList<double[]>> getGeometry() {
				return geometry;
			}

			public double[] getCoordinates() {
				return null;
			}

			public int getLength() {
				return 0;
			}
		}, metadata);
	}

	/** The object held by the feature's geometry property, whose name is checked. */
	private static Element geometry(Shape shape, String property) throws Exception {
		GmlFeature feature = shape.getFeature();
		assertEquals("ESRI-Shapefile-Record", feature.getLocalName());
		GmlProperty gp = (GmlProperty) feature.getChildren().next();
		assertEquals(property, gp.getLocalName());
		return gp.getChildren().next();
	}

	/** The objects held by the member properties of an aggregate. */
	private static NodeElement[] members(Element aggregate) {
		ArrayList<NodeElement> members = new ArrayList<NodeElement>();
		for (Iterator<Element> children = ((NodeElement) aggregate).getChildren(); children.hasNext();)
			members.add((NodeElement) ((NodeElement) children.next()).getChildren().next());
		return members.toArray(new NodeElement[members.size()]);
	}

	@Test
	public void buildsGmlForEachShapeType() throws Exception {
		GmlPoint point = (GmlPoint) geometry(shape(1, null, new double[] { 5, 6 }), "pointProperty");
		// One point gives a cube whose two corners are equal, with z filled in as 0.
		assertArrayEquals(new float[] { 5, 6, 0, 5, 6, 0 }, point.getBCube(), 0);

		GmlMultiPoint points = (GmlMultiPoint) geometry(shape(8, null, new double[] { 1, 2, 3, 4 }), "multiPointProperty");
		// The flat array holds the points (1, 2) and (3, 4), which become the cube's two corners.
		assertArrayEquals(new float[] { 1, 2, 0, 3, 4, 0 }, points.getBCube(), 0);

		assertEquals("LineString", ((GmlCurve) geometry(shape(3, null, SQUARE), "curveProperty")).getLocalName());
		// The same ring with HOLE as a second part gives a MultiCurve with one curve per part.
		GmlGeometry curves = (GmlGeometry) geometry(shape(3, null, SQUARE, HOLE), "multiCurveProperty");
		assertEquals("MultiCurve", curves.getLocalName());
		assertEquals(2, members(curves).length);
		assertTrue(members(curves)[1] instanceof GmlCurve);

		// PolygonZ carries x, y, z, m; m is dropped
		Shape polygonZ = shape(15, null, new double[] { 0, 0, 1, 9, 4, 0, 1, 9, 4, 4, 1, 9, 0, 0, 1, 9 });
		// Four values per point give four points; the ring keeps z = 1, loses m = 9 and drops its
		// closing point, leaving three.
		assertArrayEquals(new Point3f[] { new Point3f(0, 0, 1), new Point3f(4, 0, 1), new Point3f(4, 4, 1) },
				((GmlSurface) geometry(polygonZ, "surfaceProperty")).getGeometry().get(0).get(0));

		// Each part becomes its own Polygon member, although HOLE lies inside SQUARE.
		GmlGeometry surfaces = (GmlGeometry) geometry(shape(5, null, SQUARE, HOLE), "multiSurfaceProperty");
		assertEquals("MultiSurface", surfaces.getLocalName());
		assertEquals("Polygon", members(surfaces)[1].getLocalName());

		GmlSurface patched = (GmlSurface) geometry(shape(31, null, new double[] { 0, 0, 0, 0, 1, 0, 0, 0, 1, 1, 0, 0 },
				new double[] { 0, 0, 1, 0, 1, 0, 1, 0, 1, 1, 1, 0 }), "surfaceProperty"); // x, y, z, m
		assertEquals("Surface", patched.getLocalName());
		assertEquals(2, patched.getGeometry().size());
		// This is the second part's first point: x 0, y 0, z 1, with its m of 0 left out.
		assertEquals(new Point3f(0, 0, 1), patched.getGeometry().get(1).get(0)[0]);
	}

	@Test
	public void holesMetadataAndOriginOfShapefileDocument() throws Exception {
		HashMap<String, Object> metadata = new HashMap<String, Object>();
		// The Integer 3 comes back as a short, and the null value still gets a Data child.
		metadata.put("FLOORS", 3);
		metadata.put("NAME", null);
		ArrayList<ArrayList<double[]>> parts = new ArrayList<ArrayList<double[]>>();
		// With both rings in one part, HOLE becomes the inner ring of a single polygon.
		parts.add(new ArrayList<double[]>(Arrays.asList(SQUARE, HOLE)));
		GmlFeature feature = shape(5, metadata, parts).getFeature();

		Data data = (Data) feature.getFirstChild("metadata");
		assertEquals((short) 3, ((Data) data.getFirstChild("FLOORS")).getTypedValue());
		assertNull(((Data) data.getFirstChild("NAME")).getTypedValue());

		// built as the shapefile task does; the bounding cube sets the origin
		Document document = new Document();
		GmlFeature collection = new GmlFeature(Document.GML, "FeatureCollection");
		document.setRoot(collection);
		GmlProperty member = new GmlProperty(Document.GML, "featureMember");
		member.addChild(feature);
		collection.addChild(member);
		// The square spans 100 to 104 and 200 to 204; relative to the origin (100, 200, 0), its
		// cube runs from 0 to 4.
		assertArrayEquals(new float[] { 0, 0, 0, 4, 4, 0 }, collection.getBCube(), 0);
		assertEquals(new Point3d(100, 200, 0), document.getOrigin());

		GmlSurface surface = (GmlSurface) ((GmlProperty) feature.getFirstChild("surfaceProperty")).getChildren().next();
		ArrayList<Point3f[]> rings = surface.getGeometry().get(0);
		assertEquals(2, rings.size());
		// Each hole point has the origin subtracted, e.g. (101, 201) becomes (1, 1, 0), and the
		// closing point is dropped.
		assertArrayEquals(new Point3f[] { new Point3f(1, 1, 0), new Point3f(2, 1, 0), new Point3f(2, 2, 0) }, rings.get(1));
	}
}
