/*
 * Tests loading Wavefront OBJ text into OBJFile and the three outputs built from it: GML features
 * written through a definition template, a saved copy that loads again, and Java 3D shapes. load
 * writes one fixed model of five vertices, two groups, a continued face, a line and a point; read
 * does the same for any text. writeGML wraps template fragments in one root, lets OBJFile write
 * out.gml, parses it with JDOM and returns its featureMember children, or null when no file
 * appeared. The TemporaryFolder rule gives every test its own folder, so the fixed names model.obj
 * and out.gml do not clash between tests.
 */
package igg.tool.obj;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.LineStripArray;
import javax.media.j3d.Shape3D;
import javax.vecmath.TexCoord2f;
import javax.vecmath.TexCoord3f;

import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.filter.ElementFilter;
import org.jdom.input.SAXBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OBJFileTest {

	/**
	 * Output elements are looked up in this namespace, so an element written without it is not
	 * found.
	 */
	private static final Namespace GML = Namespace.getNamespace("http://www.opengis.net/gml");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private OBJFile load() throws Exception {
		File obj = folder.newFile("model.obj");
		// The trailing backslash continues the roof face onto the next line, so that face is 1 2 3
		// 4. The space in "roof north" is kept as part of the group name, and vertex 5 is the only
		// one off the z = 0 plane.
		Files.write(obj.toPath(), ("v 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nv 0 0 2.5\n"
				+ "g roof north\nf 1 2 3 \\\n4\ng wall\nf 1 2 5\nl 1 5\np 1 3\n").getBytes("US-ASCII"));
		OBJFile file = new OBJFile();
		// load takes a URL, so the temporary file is passed as a file: URL.
		file.load(obj.toURI().toURL());
		return file;
	}

	private List<?> writeGML(OBJFile obj, String definitions) throws Exception {
		File definition = folder.newFile();
		// One root around the fragments keeps the text well-formed whatever number of definitions
		// it holds, including none.
		Files.write(definition.toPath(), ("<definitions>" + definitions + "</definitions>").getBytes("UTF-8"));
		// out.gml has a fixed name in the test's folder, so a second call in the same test reads
		// the newest output.
		File out = new File(folder.getRoot(), "out.gml");
		obj.writeGML(definition, out);
		// A missing output file is reported as null, so a test can assert that nothing was
		// written.
		if (!out.exists())
			return null;
		Element root = new SAXBuilder().build(out).getRootElement();
		assertEquals("FeatureCollection", root.getName());
		assertEquals(GML, root.getNamespace());
		return root.getChildren("featureMember", GML);
	}

	/**
	 * Walks Polygon, exterior and LinearRing in the GML namespace; a missing step ends in a
	 * NullPointerException rather than a failed assertion.
	 */
	private static String posList(Element surfaceMember) {
		return surfaceMember.getChild("Polygon", GML).getChild("exterior", GML).getChild("LinearRing", GML)
				.getChildText("posList", GML);
	}

	@Test
	public void writesGroupsIntoTheDefinitionTemplate() throws Exception {
		OBJFile obj = load();
		// 11 is 5 vertices + 2 groups + 2 faces + 1 line + 1 point; the continuation line is not
		// counted as an entry of its own.
		assertEquals(11, obj.getContentCount());
		List<?> members = writeGML(obj,
				"<definition target='g'><element><Building><lod2>g</lod2></Building></element></definition>");
		assertEquals(2, members.size());

		Element roof = ((Element) members.get(0)).getChild("Building");
		assertEquals("roof north", roof.getChildText("name"));
		// The placeholder text "g" inside lod2 is replaced by geometry, so no text remains there
		// once trimmed.
		assertEquals("", roof.getChild("lod2").getTextTrim());
		List<?> faces = roof.getChild("lod2").getChild("CompositeSurface", GML).getChildren("surfaceMember", GML);
		assertEquals(1, faces.size());
		// Face 1 4 3 2 1 with y and z swapped: (0,1,0) becomes 0.0 0.0 1.0 and (1,1,0) becomes 1.0
		// 0.0 1.0. The winding is reversed and the ring is closed by repeating the first vertex.
		assertEquals("0.0 0.0 0.0 0.0 0.0 1.0 1.0 0.0 1.0 1.0 0.0 0.0 0.0 0.0 0.0", posList((Element) faces.get(0)));

		Element wall = ((Element) members.get(1)).getChild("Building");
		assertEquals("wall", wall.getChildText("name"));
		faces = wall.getChild("lod2").getChild("CompositeSurface", GML).getChildren("surfaceMember", GML);
		assertEquals(1, faces.size());
		// Face 1 2 5 comes out as 1 5 2 1; vertex 5 (0,0,2.5) becomes 0.0 2.5 0.0.
		assertEquals("0.0 0.0 0.0 0.0 2.5 0.0 1.0 0.0 0.0 0.0 0.0 0.0", posList((Element) faces.get(0)));
	}

	@Test
	public void savesWhatItLoadedToTheFileTheUrlNames() throws Exception {
		// The space in the name becomes %20 in the URL, so save must resolve the URL back to this
		// exact file.
		File saved = new File(folder.getRoot(), "saved copy.obj");
		load().save(saved.toURI().toURL());
		OBJFile again = new OBJFile();
		again.load(saved.toURI().toURL());
		assertEquals(11, again.getContentCount());
	}

	@Test
	public void onlyDefinitionElementsProduceFeatures() throws Exception {
		OBJFile obj = load();
		// With no definitions no file is written at all.
		assertNull(writeGML(obj, ""));
		// The template holds a note element and a capitalised Definition whose target is padded as
		// ' p '; only the Definition is expected to give a feature.
		List<?> members = writeGML(obj, "<note target='l'><element><Road>l</Road></element></note>"
				+ "<Definition target=' p '><element><Tree><a/><b><pos>P</pos></b></Tree></element></Definition>");
		assertEquals(1, members.size());
		// The placeholder P inside pos is replaced by a MultiPoint.
		Element multiPoint = ((Element) members.get(0)).getChild("Tree").getChild("b").getChild("pos")
				.getChild("MultiPoint", GML);
		List<?> points = multiPoint.getChildren("pointMember", GML);
		assertEquals(2, points.size());
		// Point member 1 is vertex 3 of "p 1 3", (1,1,0), written with y and z swapped.
		Element pos = ((Element) points.get(1)).getChild("Point", GML).getChild("pos", GML);
		assertEquals("1.0 0.0 1.0", pos.getText());
		assertEquals("3", pos.getAttributeValue("srsDimension", GML));
	}

	@Test
	public void targetsTheFileHasNoneOfWriteNothing() throws Exception {
		File faces = folder.newFile("faces.obj");
		Files.write(faces.toPath(), "v 0 0 0\nv 1 0 0\nv 1 1 0\ng roof\nf 1 2 3\n".getBytes("US-ASCII"));
		OBJFile obj = new OBJFile();
		obj.load(faces.toURI().toURL());
		// The definition for lines meets a file that has none, so only the group definition gives
		// a member.
		List<?> members = writeGML(obj, "<definition target='g'><element><Building>g</Building></element></definition>"
				+ "<definition target='l'><element><Road>l</Road></element></definition>");
		assertEquals(1, members.size());
	}

	private OBJFile read(String text) throws Exception {
		File obj = folder.newFile();
		Files.write(obj.toPath(), text.getBytes("US-ASCII"));
		OBJFile file = new OBJFile();
		file.load(obj.toURI().toURL());
		return file;
	}

	/** the first GML element of the name below the element */
	private static Element first(Object element, String name) {
		// getDescendants searches the whole subtree, not only the children; next throws
		// NoSuchElementException when nothing matches.
		Iterator<?> found = ((Element) element).getDescendants(new ElementFilter(name, GML));
		return (Element) found.next();
	}

	@Test
	public void negativeReferencesCountBackOverTheirOwnType() throws Exception {
		// Negative indices count back within each type: f -3 -2 -1 is vertices 1 2 3 with vt 1 and
		// vn 1. The later vn does not shift p -2, which stays vertex 2, (4,0,0).
		OBJFile obj = read("v 0 0 0\nv 4 0 0\nv 4 3 0\nvt 0 0\nvn 0 0 1\ng roof\nf -3/-1/-1 -2/-1/-1 -1/-1/-1\n"
				+ "l -3 -1\nvn 0 1 0\np -2\n");
		List<?> members = writeGML(obj, "<definition target='g'><element><Building>g</Building></element></definition>"
				+ "<definition target='l'><element><Road>l</Road></element></definition>"
				+ "<definition target='p'><element><Tree>p</Tree></element></definition>");
		assertEquals(3, members.size());
		// Face 1 2 3 reversed to 1 3 2 1, with (4,3,0) written as 4.0 0.0 3.0.
		assertEquals("0.0 0.0 0.0 4.0 0.0 3.0 4.0 0.0 0.0 0.0 0.0 0.0", first(members.get(0), "posList").getText());
		// Line l -3 -1 is vertices 1 and 3, also written in reverse order.
		assertEquals("4.0 0.0 3.0 0.0 0.0 0.0", first(members.get(1), "posList").getText());
		assertEquals("4.0 0.0 0.0", first(members.get(2), "pos").getText());
	}

	@Test
	public void pointOfATwoValueVertexIsWrittenIn2D() throws Exception {
		// A vertex given with two values is written without the y/z swap, as 1.0 2.0.
		List<?> members = writeGML(read("v 1 2\np 1\n"), "<definition target='p'><element><Tree>p</Tree></element></definition>");
		Element pos = first(members.get(0), "pos");
		assertEquals("1.0 2.0", pos.getText());
		assertEquals("2", pos.getAttributeValue("srsDimension", GML));
	}

	@Test
	public void linesAreStripsAndTextureCoordinatesKeepTheirDimension() throws Exception {
		// vt 1 has two values and vt 2 has three; the first line and first face use vt 1, the
		// second line and second face use vt 2.
		OBJFile obj = read("v 0 0 0\nv 4 0 0\nv 4 3 0\nvt 0.5 0.25\nvt 0.5 0.25 0.7\nl 1/1 2/1 3/1\nl 1/2 2/2 3/2\nf 1/1 2/1 3/1\nf 1/2 2/2 3/2\n");
		List<Shape3D> lines = obj.getLinesAsJ3DShape3D();
		// a new Shape3D holds a null geometry; the shapes add theirs after it
		LineStripArray flat = (LineStripArray) lines.get(0).getGeometry(1);
		LineStripArray deep = (LineStripArray) lines.get(1).getGeometry(1);
		int[] strips = new int[1];
		// One strip holds all three vertices of "l 1/1 2/1 3/1".
		flat.getStripVertexCounts(strips);
		assertEquals(3, strips[0]);
		TexCoord2f uv = new TexCoord2f();
		// Texture coordinate set 0 at vertex index 2, the third vertex.
		flat.getTextureCoordinate(0, 2, uv);
		assertEquals(new TexCoord2f(0.5f, 0.25f), uv);
		TexCoord3f uvw = new TexCoord3f();
		deep.getTextureCoordinate(0, 2, uvw);
		assertEquals(new TexCoord3f(0.5f, 0.25f, 0.7f), uvw);
		List<Shape3D> faces = obj.getFacesAsJ3DShape3D();
		int flatFace = ((GeometryArray) faces.get(0).getGeometry(1)).getVertexFormat();
		int deepFace = ((GeometryArray) faces.get(1).getGeometry(1)).getVertexFormat();
		// Masking with both flags checks that the 2D flag is set and the 3D flag is not.
		assertEquals(GeometryArray.TEXTURE_COORDINATE_2, flatFace & (GeometryArray.TEXTURE_COORDINATE_2 | GeometryArray.TEXTURE_COORDINATE_3));
		assertEquals(GeometryArray.TEXTURE_COORDINATE_3, deepFace & (GeometryArray.TEXTURE_COORDINATE_2 | GeometryArray.TEXTURE_COORDINATE_3));
	}
}
