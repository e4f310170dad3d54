package igg.tool.obj;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OBJFileTest {

	private static final Namespace GML = Namespace.getNamespace("http://www.opengis.net/gml");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private OBJFile load() throws Exception {
		File obj = folder.newFile("model.obj");
		Files.write(obj.toPath(), ("v 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nv 0 0 2.5\n"
				+ "g roof north\nf 1 2 3 \\\n4\ng wall\nf 1 2 5\nl 1 5\np 1 3\n").getBytes("US-ASCII"));
		OBJFile file = new OBJFile();
		file.load(obj.toURI().toURL());
		return file;
	}

	private List<?> writeGML(OBJFile obj, String definitions) throws Exception {
		File definition = folder.newFile();
		Files.write(definition.toPath(), ("<definitions>" + definitions + "</definitions>").getBytes("UTF-8"));
		File out = new File(folder.getRoot(), "out.gml");
		obj.writeGML(definition, out);
		if (!out.exists())
			return null;
		Element root = new SAXBuilder().build(out).getRootElement();
		assertEquals("FeatureCollection", root.getName());
		assertEquals(GML, root.getNamespace());
		return root.getChildren("featureMember", GML);
	}

	private static String posList(Element surfaceMember) {
		return surfaceMember.getChild("Polygon", GML).getChild("exterior", GML).getChild("LinearRing", GML)
				.getChildText("posList", GML);
	}

	@Test
	public void writesGroupsIntoTheDefinitionTemplate() throws Exception {
		OBJFile obj = load();
		assertEquals(11, obj.getContentCount());
		List<?> members = writeGML(obj,
				"<definition target='g'><element><Building><lod2>g</lod2></Building></element></definition>");
		assertEquals(2, members.size());

		Element roof = ((Element) members.get(0)).getChild("Building");
		assertEquals("roof north", roof.getChildText("name"));
		assertEquals("", roof.getChild("lod2").getTextTrim());
		List<?> faces = roof.getChild("lod2").getChild("CompositeSurface", GML).getChildren("surfaceMember", GML);
		assertEquals(1, faces.size());
		assertEquals("0.0 0.0 0.0 0.0 0.0 1.0 1.0 0.0 1.0 1.0 0.0 0.0 0.0 0.0 0.0", posList((Element) faces.get(0)));

		Element wall = ((Element) members.get(1)).getChild("Building");
		assertEquals("wall", wall.getChildText("name"));
		faces = wall.getChild("lod2").getChild("CompositeSurface", GML).getChildren("surfaceMember", GML);
		assertEquals(1, faces.size());
		assertEquals("0.0 0.0 0.0 0.0 2.5 0.0 1.0 0.0 0.0 0.0 0.0 0.0", posList((Element) faces.get(0)));
	}

	@Test
	public void savesWhatItLoadedToTheFileTheUrlNames() throws Exception {
		File saved = new File(folder.getRoot(), "saved copy.obj");
		load().save(saved.toURI().toURL());
		OBJFile again = new OBJFile();
		again.load(saved.toURI().toURL());
		assertEquals(11, again.getContentCount());
	}

	@Test
	public void onlyDefinitionElementsProduceFeatures() throws Exception {
		OBJFile obj = load();
		assertNull(writeGML(obj, ""));
		List<?> members = writeGML(obj, "<note target='l'><element><Road>l</Road></element></note>"
				+ "<Definition target=' p '><element><Tree><a/><b><pos>P</pos></b></Tree></element></Definition>");
		assertEquals(1, members.size());
		Element multiPoint = ((Element) members.get(0)).getChild("Tree").getChild("b").getChild("pos")
				.getChild("MultiPoint", GML);
		List<?> points = multiPoint.getChildren("pointMember", GML);
		assertEquals(2, points.size());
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
		List<?> members = writeGML(obj, "<definition target='g'><element><Building>g</Building></element></definition>"
				+ "<definition target='l'><element><Road>l</Road></element></definition>");
		assertEquals(1, members.size());
	}
}
