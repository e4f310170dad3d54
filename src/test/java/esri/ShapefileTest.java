/*
 * Writes small shapefiles with ShapeBytes into a temporary folder and reads them back through
 * Shapefile, Geometry, Index and the record classes. The tests check header and record fields,
 * index offsets and the dBASE table. They also check how polygon rings are sorted into outer rings
 * and holes and re-wound, where z and m values go, and how multipatch parts are grouped. The last
 * checks cover reading from a stream that returns at most three bytes per read, and which files
 * and shape types are refused.
 */
package esri;

import static esri.ShapeBytes.le;
import static esri.ShapeBytes.write;
import static org.junit.Assert.*;

import esri.geometry.EsriHeader;
import esri.geometry.Geometry;
import esri.geometry.GeometryRecord;
import esri.geometry.GeometryRecordContent;
import esri.index.Index;
import esri.index.IndexRecord;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.linuxense.javadbf.DBFDataType;
import com.linuxense.javadbf.DBFField;
import com.linuxense.javadbf.DBFWriter;

public class ShapefileTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Header bounds in the order ShapeBytes.write expects: x and y from 0 to 10, with the z and m
	 * ranges at 0.
	 */
	private static final double[] BOX = { 0, 0, 10, 10, 0, 0, 0, 0 };

	private static void assertRing(double[] expected, ArrayList<double[]> rings, int ring) {
		assertArrayEquals(expected, rings.get(ring), 0);
	}

	@Test
	public void readsPointsIndexAndDatabase() throws Exception {
		byte[][] points = new byte[8][];
		for (int i = 0; i < points.length; i++)
			points[i] = le(Geometry.POINT, (double) i, 10.0 * i);
		File shp = write(folder.getRoot(), "points", Geometry.POINT, BOX, points);
		DBFWriter dbf = new DBFWriter(new FileOutputStream(new File(folder.getRoot(), "points.dbf")));
		dbf.setFields(new DBFField[] { new DBFField("NAME", DBFDataType.CHARACTER, 10),
				new DBFField("FLOORS", DBFDataType.NUMERIC, 4) });
		for (int i = 0; i < points.length; i++)
			dbf.addRecord(new Object[] { "p" + i, i == 3 ? null : i });
		dbf.close();

		Shapefile shapefile = new Shapefile(shp);
		Geometry geometry = shapefile.getGeometry();
		assertEquals(Geometry.POINT, geometry.getHeader().getShapeType());
		// Each record takes an 8 byte header plus 20 bytes of content, so the file is 100 + 8 * 28
		// = 324 bytes; the header stores half of that, yet the getter returns bytes.
		assertEquals(100 + 8 * 28, geometry.getHeader().getFileLength());
		assertEquals(8, geometry.getRecordCount());
		assertEquals(8, geometry.getRecord(7).getHeader().getRecordNumber());
		assertArrayEquals(new double[] { 7, 70 }, geometry.getRecord(7).getContent().getCoordinates(), 0);

		int count = 0;
		for (IndexRecord record : shapefile.getIndex())
			assertEquals(100 + 28 * count++, record.getOffset());
		assertEquals(8, count);
		assertEquals(20, shapefile.getIndex().getRecord(7).getContentLength());

		assertEquals(8, shapefile.getDatabase().getRecordCount());
		assertEquals("p5", shapefile.getDatabase().getRecord(5).get("NAME"));
		// The numeric field is read back as the text "5"; the null field of record 3 keeps its key
		// with a null value.
		assertEquals("5", shapefile.getDatabase().getRecord(5).get("FLOORS"));
		assertTrue(shapefile.getDatabase().getRecord(3).containsKey("FLOORS"));
		assertNull(shapefile.getDatabase().getRecord(3).get("FLOORS"));
	}

	@Test
	public void readsPolylinePartsThroughSiblingIndexPath() throws Exception {
		// Content: type, box, 2 parts, 5 points, part starts 0 and 2, then the points; part 0
		// holds points 0 and 1, and part 1 holds points 2 to 4.
		write(folder.getRoot(), "lines", Geometry.POLYLINE, BOX, le(Geometry.POLYLINE, new double[] { 0, 0, 4, 4 }, 2, 5,
				new int[] { 0, 2 }, new double[] { 0, 0, 1, 1, 2, 2, 3, 1, 4, 4 }));
		// Opened by its .shx path, the sibling .shp is still read as geometry; with no .dbf, the
		// database stays null.
		Shapefile shapefile = new Shapefile(new File(folder.getRoot(), "lines.shx"));
		assertNull(shapefile.getDatabase());
		assertNotNull(shapefile.getIndex());
		GeometryRecordContent line = shapefile.getGeometry().getRecord(0).getContent();
		assertEquals(2, line.getDimension());
		ArrayList<ArrayList<double[]>> parts = line.getGeometry();
		assertEquals(2, parts.size());
		assertRing(new double[] { 0, 0, 1, 1 }, parts.get(0), 0);
		assertRing(new double[] { 2, 2, 3, 1, 4, 4 }, parts.get(1), 0);
	}

	@Test
	public void polygonPartsBecomeHolesOrSeparatePolygonsWithEsriWinding() throws Exception {
		double[] ccw = { 0, 0, 4, 0, 4, 4, 0, 4, 0, 0 }, cw = { 0, 0, 0, 4, 4, 4, 4, 0, 0, 0 };
		// ccw and cw trace the same 4 by 4 square in opposite directions, the hole rings do the
		// same around the unit square at (1, 1), and far lies outside the square.
		double[] holeCw = { 1, 1, 1, 2, 2, 2, 2, 1, 1, 1 }, holeCcw = { 1, 1, 2, 1, 2, 2, 1, 2, 1, 1 };
		double[] far = { 5, 5, 5, 6, 6, 6, 6, 5, 5, 5 };
		double[] both = new double[20], apart = new double[20];
		System.arraycopy(ccw, 0, both, 0, 10);
		System.arraycopy(holeCw, 0, both, 10, 10);
		System.arraycopy(cw, 0, apart, 0, 10);
		System.arraycopy(far, 0, apart, 10, 10);
		int[] parts = { 0, 5 };
		Geometry geometry = new Geometry(write(folder.getRoot(), "polygons", Geometry.POLYGON, BOX,
				le(Geometry.POLYGON, new double[] { 0, 0, 4, 4 }, 2, 10, parts, both),
				le(Geometry.POLYGON, new double[] { 0, 0, 6, 6 }, 2, 10, parts, apart)).getPath());

		ArrayList<ArrayList<double[]>> withHole = geometry.getRecord(0).getContent().getGeometry();
		assertEquals(1, withHole.size());
		assertEquals(2, withHole.get(0).size());
		// The counterclockwise outer ring comes back clockwise and the clockwise hole comes back
		// counterclockwise.
		assertRing(cw, withHole.get(0), 0);
		assertRing(holeCcw, withHole.get(0), 1);

		ArrayList<ArrayList<double[]>> separate = geometry.getRecord(1).getContent().getGeometry();
		// Because far lies outside the first ring, it becomes a second polygon instead of a hole.
		assertEquals(2, separate.size());
		assertRing(cw, separate.get(0), 0);
		assertRing(far, separate.get(1), 0);

		// The measured ring runs ccw with m = i at point i; turned into cw order, the measures
		// travel with their points, so cw point 1, (0, 4), which is ccw point 3, carries m = 4 - 1
		// = 3.
		double[] measured = new double[15], expected = new double[15];
		for (int i = 0; i < 5; i++) {
			measured[3 * i] = ccw[2 * i];
			measured[3 * i + 1] = ccw[2 * i + 1];
			measured[3 * i + 2] = i;
			expected[3 * i] = cw[2 * i];
			expected[3 * i + 1] = cw[2 * i + 1];
			expected[3 * i + 2] = 4 - i;
		}
		geometry = new Geometry(write(folder.getRoot(), "measured", Geometry.POLYGON_M, BOX,
				le(Geometry.POLYGON_M, new double[] { 0, 0, 4, 4 }, 1, 5, new int[] { 0 },
						new double[] { 0, 0, 4, 0, 4, 4, 0, 4, 0, 0 }, 0.0, 4.0, new double[] { 0, 1, 2, 3, 4 })).getPath());
		GeometryRecordContent polygonM = geometry.getRecord(0).getContent();
		assertEquals(3, polygonM.getDimension());
		assertRing(expected, polygonM.getGeometry().get(0), 0);

		// a flat roof at 10 m and a tower's roof at 20 m above a part of it
		geometry = new Geometry(write(folder.getRoot(), "roofs", Geometry.POLYGON_Z, BOX,
				le(Geometry.POLYGON_Z, new double[] { 0, 0, 40, 20 }, 2, 10, parts,
						new double[] { 0, 0, 0, 20, 40, 20, 40, 0, 0, 0, 10, 5, 20, 5, 20, 10, 10, 10, 10, 5 }, 10.0, 20.0,
						new double[] { 10, 10, 10, 10, 10, 20, 20, 20, 20, 20 })).getPath());
		// The second ring winds counterclockwise inside the first, yet at 20 m instead of 10 m it
		// becomes a polygon of its own rather than a hole.
		ArrayList<ArrayList<double[]>> roofs = geometry.getRecord(0).getContent().getGeometry();
		assertEquals(2, roofs.size());
		assertEquals(20, roofs.get(1).get(0)[2], 0);
	}

	@Test
	public void multipatchWithoutMeasuresJoinsRingsToTheirFirstRingAndWindsStripsFromTheirStart() throws Exception {
		// Points 0 to 4 are the 10 by 10 first ring, points 5 to 9 and 10 to 14 are two squares
		// inside it, and points 15 to 18 are the strip, which alone lies at z 5.
		double[] xy = { 0, 0, 10, 0, 10, 10, 0, 10, 0, 0, 2, 2, 4, 2, 4, 4, 2, 4, 2, 2, 6, 6, 8, 6, 8, 8, 6, 8, 6, 6,
				20, 0, 21, 0, 20, 1, 21, 1 };
		double[] z = new double[19];
		Arrays.fill(z, 15, 19, 5);
		// a first ring and two rings, then a triangle strip from point 15
		Geometry geometry = new Geometry(write(folder.getRoot(), "patch", Geometry.MULTI_PATCH, BOX, le(Geometry.MULTI_PATCH,
				new double[] { 0, 0, 21, 10 }, 4, 19, new int[] { 0, 5, 10, 15 }, new int[] { 4, 5, 5, 0 }, xy, 0.0, 5.0, z)).getPath());
		GeometryRecordContent patch = geometry.getRecord(0).getContent();
		assertEquals(3, patch.getDimension());
		ArrayList<ArrayList<double[]>> parts = patch.getGeometry();
		// The first ring and the two rings after it make one part of three rings; the strip's four
		// points give two triangles, each its own part.
		assertEquals(3, parts.size());
		assertEquals(3, parts.get(0).size());
		// The first ring comes back in reverse order, while the ring at 6, 6 keeps its order.
		assertRing(new double[] { 0, 0, 0, 10, 0, 0, 10, 10, 0, 0, 10, 0, 0, 0, 0 }, parts.get(0), 0);
		assertRing(new double[] { 6, 6, 0, 8, 6, 0, 8, 8, 0, 6, 8, 0, 6, 6, 0 }, parts.get(0), 2);
		// The second triangle is points 16 to 18 in reverse order, so it winds the same way as the
		// first, points 15 to 17.
		assertRing(new double[] { 20, 0, 5, 21, 0, 5, 20, 1, 5 }, parts.get(1), 0);
		assertRing(new double[] { 21, 1, 5, 20, 1, 5, 21, 0, 5 }, parts.get(2), 0);
	}

	@Test
	public void readsFromAStreamThatDeliversFewBytesAtATime() throws Exception {
		// a square at 5 m with measures 0 to 4
		byte[] content = le(Geometry.POLYGON_Z, new double[] { 0, 0, 4, 4 }, 1, 5, new int[] { 0 },
				new double[] { 0, 0, 4, 0, 4, 4, 0, 4, 0, 0 }, 5.0, 5.0, new double[] { 5, 5, 5, 5, 5 }, 0.0, 4.0, new double[] { 0, 1, 2, 3, 4 });
		File shp = write(folder.getRoot(), "trickle", Geometry.POLYGON_Z, BOX, content);
		InputStream stream = new FilterInputStream(new FileInputStream(shp)) {
			public int read(byte[] b, int off, int len) throws IOException {
				// Each read returns at most three bytes, so the header and the record arrive over
				// many short reads.
				return super.read(b, off, Math.min(len, 3));
			}
		};
		EsriHeader header = new EsriHeader();
		header.read(stream);
		assertEquals(100 + 8 + content.length, header.getFileLength());
		GeometryRecord record = new GeometryRecord(stream, 0);
		stream.close();
		assertEquals(1, record.getHeader().getRecordNumber());
		// With z and m, each point lists x, y, z, m, e.g. the second point is (4, 0, 5, 1).
		assertArrayEquals(new double[] { 0, 0, 5, 0, 4, 0, 5, 1, 4, 4, 5, 2, 0, 4, 5, 3, 0, 0, 5, 4 }, record.getContent().getCoordinates(), 0);

		// made without measures, the rings hold x, y, z
		double[] ring = GeometryRecordContent.createGeometryRecord(new ByteArrayInputStream(content), content.length, 1).getGeometry().get(0).get(0);
		assertEquals(15, ring.length);
		for (int i = 0; i < 5; i++)
			assertEquals(5, ring[3 * i + 2], 0);
	}

	@Test
	public void readsPolylineZWithoutMeasures() throws Exception {
		File shp = write(folder.getRoot(), "z", Geometry.POLYLINE_Z, new double[] { 0, 0, 2, 2, 5, 7, 0, 0 },
				le(Geometry.POLYLINE_Z, new double[] { 0, 0, 2, 2 }, 1, 3, new int[] { 0 },
						new double[] { 0, 0, 1, 1, 2, 2 }, 5.0, 7.0, new double[] { 5, 6, 7 }));
		Geometry geometry = new Shapefile(shp).getGeometry();
		assertArrayEquals(new double[] { 0, 0, 2, 2, 5, 7, 0, 0 }, geometry.getHeader().getBounding(), 0);
		GeometryRecordContent line = geometry.getRecord(0).getContent();
		assertEquals(3, line.getDimension());
		// 4 bytes of type, 32 of box, 4 of part count, 4 of point count, 4 of part start, 48 of
		// points, 16 of z range and 24 of z values sum to 136.
		assertEquals(136, line.getLength());
		assertArrayEquals(new double[] { 0, 0, 5, 1, 1, 6, 2, 2, 7 }, line.getCoordinates(), 0);
	}

	@Test
	public void rejectsWrongNamesAndShapeTypes() throws Exception {
		File bad = write(folder.getRoot(), "bad", 2, BOX);
		try {
			new Geometry(bad.getPath());
			fail("shape type 2 accepted");
		} catch (ShapeException expected) {
		}
		try {
			new Geometry(bad.getPath().replace(".shp", ".shx"));
			fail(".shx read as geometry");
		} catch (ShapeException expected) {
		}
		try {
			new Index(bad.getPath());
			fail(".shp read as index");
		} catch (ShapeException expected) {
		}
		// A missing file gives no geometry rather than an exception.
		assertNull(new Shapefile(new File(folder.getRoot(), "missing.shp")).getGeometry());
		try {
			new Geometry(write(folder.getRoot(), "odd", Geometry.POINT, BOX, le(2, 1.0, 2.0)).getPath());
			fail("record of shape type 2 read");
		} catch (ShapeException expected) {
		}

		// a database whose geometry file is missing
		File dbf = folder.newFile("alone.dbf");
		// Whether passed to the constructor or read later, a lone .dbf yields no geometry.
		assertNull(new Shapefile(dbf).getGeometry());
		Shapefile shapefile = new Shapefile();
		shapefile.read(dbf);
		assertNull(shapefile.getGeometry());
	}
}
