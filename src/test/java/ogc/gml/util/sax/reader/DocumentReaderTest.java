/*
 * Tests DocumentReader and ZipArchiveReader, which parse GML into a Document of features, data,
 * geometries and properties, guided by a model file. Coordinates are kept as floats relative to an
 * origin, given by the caller or else taken from the first coordinate read. Links stay unresolved
 * until realizeLink is called. A reader can also learn a model from one file and save it, and that
 * model then decides how the next file is read.
 */
package ogc.gml.util.sax.reader;

import static ogc.gml.CityGmlSample.below;
import static ogc.gml.CityGmlSample.write;
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

import ogc.gml.CityGmlSample;
import ogc.gml.Data;
import ogc.gml.Document;
import ogc.gml.GmlFeature;
import ogc.gml.GmlGeometry;
import ogc.gml.GmlProperty;
import ogc.gml.GmlSurface;
import ogc.gml.NodeElement;
import ogc.gml.util.sax.core.GmlModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DocumentReaderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Model and appearance files, relative to the working directory.
	 */
	private static final URI CITYGML = new File("config/schema/CityGML-V1-0-0.xml").toURI();
	private static final URI BASE = new File("config/schema/BaseGML.xml").toURI();
	private static final URI APPEARANCE = new File("config/appearance.xml").toURI();

	/**
	 * Opening tag of a root in a namespace that neither model names; callers append children and
	 * the closing tag.
	 */
	private static final String SITE = "<app:Site xmlns:app=\"urn:test\" xmlns:gml=\"http://www.opengis.net/gml\">";

	private static Document read(File file, URI model, Point3d origin) throws Exception {
		// false and null: no model is learned or saved here. A null origin lets the document take
		// its first coordinate.
		return DocumentReader.createReader(file, model, false, null, APPEARANCE, null).parse(origin, null, null);
	}

	@Test
	public void readsCityGml() throws Exception {
		File file = write(folder.newFile("city.gml"), CityGmlSample.CITYGML);
		Document document = read(file, CITYGML, null);

		assertEquals("CityModel", ((GmlFeature) document.getRoot()).getLocalName());
		assertEquals("http://www.opengis.net/citygml/building/1.0", document.getNamespace("bldg"));
		assertEquals(file.toURI(), document.getBaseURI());
		assertEquals("city.gml", document.getFilename());
		// the envelope is data, so the origin is the first coordinate of the solid
		assertEquals(new Point3d(3500000, 5400000, 100), document.getOrigin());

		GmlFeature building = (GmlFeature) below((NodeElement) document.getRoot(), "cityObjectMember");
		assertEquals("B1", building.getGmlID());
		assertSame(building, document.getElement("B1"));
		assertEquals(URI.create(file.toURI() + "#B1"), building.getKeyURI());
		// x and y run from 3500000 to 3500010 and z from 100 to 110; less the origin each range
		// becomes 0 to 10.
		assertArrayEquals(new float[] { 0, 0, 0, 10, 10, 10 }, building.getBCube(), 0);
		// The text 10.5 comes back typed as a Float.
		assertEquals(10.5f, ((Data) building.getFirstChild("measuredHeight")).getTypedValue());
		Data generic = (Data) building.getFirstChild("stringAttribute");
		assertEquals("owner", generic.getTypedAttributeValue("name"));
		assertEquals("Smith", generic.getChildValueByLocalName("value"));

		GmlGeometry solid = (GmlGeometry) below(building, "lod1Solid");
		assertEquals("Solid", solid.getLocalName());
		GmlSurface bottom = (GmlSurface) below((NodeElement) below(solid, "exterior"), "surfaceMember");
		ArrayList<ArrayList<Point3f[]>> polygons = bottom.getGeometry();
		assertEquals(1, polygons.size());
		// The five positions lose their closing repeat, leaving four, each less the origin.
		assertArrayEquals(new Point3f[] { new Point3f(0, 0, 0), new Point3f(10, 0, 0), new Point3f(10, 10, 0), new Point3f(0, 10, 0) }, polygons.get(0).get(0));

		// Polygons are reachable by gml:id just as features are.
		GmlSurface wall = (GmlSurface) document.getElement("P1");
		assertNotNull(document.getElement("W1").getPortrayal());
		// Wall and roof surfaces get distinct portrayals.
		assertNotSame(document.getElement("W1").getPortrayal(), document.getElement("R1").getPortrayal());
		assertEquals(12, wall.getXMLLine());
		ArrayList<Point3f[]> rings = wall.getGeometry().get(0);
		assertEquals(2, rings.size());
		assertEquals(4, rings.get(0).length);
		// The comma form 3500002,5400000,102 becomes (2,0,2); the closing repeat is dropped,
		// leaving three points.
		assertArrayEquals(new Point3f[] { new Point3f(2, 0, 2), new Point3f(4, 0, 2), new Point3f(4, 0, 4) }, rings.get(1));

		GmlProperty link = (GmlProperty) ((NodeElement) below((NodeElement) document.getElement("R1"), "lod2MultiSurface")).getFirstChild("surfaceMember");
		// Until realized the link has only its href and no children.
		assertTrue(link.isLink());
		assertEquals("#P1", link.getLink());
		assertFalse(link.hasChildren());
		assertFalse(wall.isLinked());
		// After realizing, the wall counts as linked but keeps its first surfaceMember as parent,
		// not the link.
		link.realizeLink();
		assertSame(wall, link.getChildren().next());
		assertTrue(wall.isLinked());
		assertEquals("surfaceMember", ((NodeElement) wall.getParentElement()).getLocalName());
		assertNotSame(link, wall.getParentElement());
	}

	@Test
	public void viewerOriginIsDocumentOrigin() throws Exception {
		File file = write(folder.newFile("city.gml"), CityGmlSample.CITYGML);
		// With a given origin, z keeps 100 - 0 = 100.
		Document document = read(file, CITYGML, new Point3d(3500000, 5400000, 0));

		assertEquals(new Point3d(3500000, 5400000, 0), document.getOrigin());
		assertEquals(new Point3f(0, 0, 100), ((GmlSurface) document.getElement("P1")).getGeometry().get(0).get(0)[0]);
	}

	@Test
	public void readsEveryGmlOfZipArchive() throws Exception {
		File zip = folder.newFile("city.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		// The readme entry, with no data, is not read; only the gml entry in its subfolder gives a
		// reader.
		out.putNextEntry(new ZipEntry("readme.txt"));
		out.putNextEntry(new ZipEntry("data/city.gml"));
		out.write(CityGmlSample.CITYGML.getBytes(StandardCharsets.UTF_8));
		out.close();

		Reader[] readers = ZipArchiveReader.createReader(zip, APPEARANCE);
		assertEquals(1, readers.length);
		Document document = readers[0].parse(null, null, null);
		assertEquals("city.gml", document.getFilename());
		// The base URI joins the archive path and the entry path.
		assertEquals(new File(zip, "data/city.gml").toURI(), document.getBaseURI());
		assertTrue(document.getElement("P1") instanceof GmlSurface);
		assertArrayEquals(new float[] { 0, 0, 0, 10, 10, 10 }, ((GmlFeature) document.getElement("B1")).getBCube(), 0);
	}

	/**
	 * Learned: note is data, Marker (holding coordinates) a geometry. In the next file both would
	 * be placed otherwise: note has a child, and Marker's first child is no coordinate.
	 */
	@Test
	public void learnedModelReadsNextFile() throws Exception {
		File first = write(folder.newFile("first.gml"), SITE + "<app:note>text</app:note>"
				+ "<app:part><app:Marker><gml:pos>1 2 3</gml:pos></app:Marker></app:part></app:Site>");
		File next = write(folder.newFile("next.gml"), SITE + "<app:note><app:line>a</app:line></app:note>"
				+ "<app:part><app:Marker><gml:name>m</gml:name><gml:pos>4 5 6</gml:pos></app:Marker></app:part></app:Site>");
		File saved = new File(folder.getRoot(), "first.gml.xsa");

		// true with a save URI makes the reader learn a model from this file and save it as
		// first.gml.xsa; the reader itself is not used.
		DocumentReader.createReader(first, BASE, true, saved.toURI(), APPEARANCE, null);
		GmlModel model = GmlModel.load(saved.toURI());
		assertEquals(GmlModel.DATA, model.getKind("note"));
		assertEquals(GmlModel.GEOMETRY, model.getKind("Marker"));
		assertEquals(GmlModel.PROPERTY, model.getKind("part"));
		assertEquals(GmlModel.FEATURE, model.getKind("Site"));

		Document learned = read(next, saved.toURI(), null);
		NodeElement site = (NodeElement) learned.getRoot();
		assertEquals("a", ((Data) site.getFirstChild("note")).getChildValueByLocalName("line"));
		assertTrue(below(site, "part") instanceof GmlGeometry);
		// The only coordinate, (4,5,6), becomes the origin, so the box around it has no extent.
		assertArrayEquals(new float[] { 0, 0, 0, 0, 0, 0 }, ((GmlFeature) site).getBCube(), 0);
		assertEquals(new Point3d(4, 5, 6), learned.getOrigin());

		// by place alone
		site = (NodeElement) read(next, BASE, null).getRoot();
		// Read with the base model, note, which has a child here, is a property and Marker a
		// feature, and the site gets no box.
		assertTrue(site.getFirstChild("note") instanceof GmlProperty);
		assertTrue(below(site, "part") instanceof GmlFeature);
		assertNull(((GmlFeature) site).getBCube());
	}
}
