/*
 * Parses small CityGML documents whose city furniture holds implicit representations naming VRML
 * or X3D files in a temporary folder, then visualizes each with ImplicitGeometry. The tests check
 * the loaded colours and index counts, and that a library object named twice is loaded once
 * through the shared Registry. They also check how the transformation matrix and reference point
 * place an object, loading without a mime type, and replacing the shown node. The reader uses the
 * CityGML schema and appearance files under config.
 */
package igg.ogc.gml;

import static ogc.gml.CityGmlSample.below;
import static ogc.gml.CityGmlSample.write;
import static org.junit.Assert.*;

import igg.solbelor.registry.Registry;

import java.io.File;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Group;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.Link;
import javax.media.j3d.Node;
import javax.media.j3d.Shape3D;
import javax.media.j3d.SharedGroup;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;

import ogc.gml.Document;
import ogc.gml.NodeElement;
import ogc.gml.util.sax.reader.DocumentReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImplicitGeometryTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Builds one lodN implicit representation with its reference point at 3500000 5400000 100;
	 * callers edit the returned text with replace to vary it.
	 */
	private static String implicit(int lod, String mimeType, String libraryObject) {
		return "<core:lod" + lod + "ImplicitRepresentation><core:ImplicitGeometry><core:mimeType>" + mimeType
				+ "</core:mimeType><core:libraryObject>" + libraryObject + "</core:libraryObject><core:referencePoint>"
				+ "<gml:Point><gml:pos>3500000 5400000 100</gml:pos></gml:Point></core:referencePoint>"
				+ "</core:ImplicitGeometry></core:lod" + lod + "ImplicitRepresentation>";
	}

	/** Follows the first children from the implicit geometry's group down to a shape. */
	private static Shape3D shape(Node node) {
		// The node is expected to be a TransformGroup whose first child links to the shared group
		// loaded from the library object.
		node = ((Link) ((TransformGroup) node).getChild(0)).getSharedGroup();
		while (node instanceof Group)
			node = ((Group) node).getChild(0);
		return (Shape3D) node;
	}

	/**
	 * A VRML97 and an X3D library object, the same VRML one used twice, once with a matrix. A failed
	 * load shows a dialog.
	 */
	@Test(timeout = 20000)
	public void visualizesLibraryObjects() throws Exception {
		// A red four-corner face moved up by 1 in y; its one face is expected to yield 6 indices.
		write(folder.newFile("tree.wrl"), "#VRML V2.0 utf8\n# a red square\n"
				+ "DEF T Transform { translation 0 1 0 children [ Shape {\n"
				+ " appearance Appearance { material Material { diffuseColor 1 0 0 } }\n"
				+ " geometry IndexedFaceSet { solid FALSE coord Coordinate { point [ 0 0 0, 1 0 0, 1 1 0, 0 1 0 ] }\n"
				+ "  coordIndex [ 0, 1, 2, 3, -1 ] } } ] }\n");
		// A blue object with a three-point face and a four-point face, expected to yield 3 + 6
		// indices.
		write(folder.newFile("tree.x3d"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE X3D PUBLIC \"ISO//Web3D//DTD X3D 3.1//EN\" \"http://www.web3d.org/specifications/x3d-3.1.dtd\">\n"
				+ "<X3D profile=\"Interchange\"><head><meta name=\"title\" content=\"tree\"/></head><Scene><Shape>"
				+ "<Appearance><Material diffuseColor=\"0 0 1\"/></Appearance><IndexedFaceSet coordIndex=\"0 1 2 -1 0 2 3 4 -1\">"
				+ "<Coordinate point=\"0 0 0, 1 0 0, 1 1 0, 0 1 0, 0 1 1\"/></IndexedFaceSet></Shape></Scene></X3D>\n");
		// The third representation reuses tree.wrl under another mime type string, moves the
		// reference point by 10 in x and 20 in y, and adds a matrix that scales by 2 and moves by
		// 1 in x.
		File city = write(folder.newFile("city.gml"), "<core:CityModel xmlns:core=\"http://www.opengis.net/citygml/1.0\""
				+ " xmlns:frn=\"http://www.opengis.net/citygml/cityfurniture/1.0\" xmlns:gml=\"http://www.opengis.net/gml\">"
				+ "<core:cityObjectMember><frn:CityFurniture>" + implicit(1, "model/vrml", "tree.wrl")
				+ implicit(2, "model/x3d+xml", "tree.x3d") + implicit(3, "x-world/x-vrml", "tree.wrl").replace("3500000 5400000", "3500010 5400020")
						.replace("<core:lib", "<core:transformationMatrix>2 0 0 1 0 2 0 0 0 0 2 0 0 0 0 1</core:transformationMatrix><core:lib")
				+ "</frn:CityFurniture></core:cityObjectMember></core:CityModel>");
		Document document = DocumentReader.createReader(city, new File("config/schema/CityGML-V1-0-0.xml").toURI(), false,
				null, new File("config/appearance.xml").toURI(), null).parse(null, null, null);
		NodeElement furniture = (NodeElement) below((NodeElement) document.getRoot(), "cityObjectMember");
		// One registry serves all three representations, so the third can reuse the shape group
		// the first loaded.
		Registry<String, SharedGroup> library = new Registry<String, SharedGroup>();
		Node[] nodes = new Node[3];
		for (int lod = 1; lod <= 3; lod++) {
			nodes[lod - 1] = new ImplicitGeometry((NodeElement) below(furniture, "lod" + lod + "ImplicitRepresentation"),
					library).visualize(null);
		}

		Color3f colour = new Color3f();
		Shape3D vrml = shape(nodes[0]);
		vrml.getAppearance().getMaterial().getDiffuseColor(colour);
		assertEquals(new Color3f(1, 0, 0), colour);
		assertEquals(6, ((IndexedGeometryArray) vrml.getGeometry()).getIndexCount());
		Shape3D x3d = shape(nodes[1]);
		x3d.getAppearance().getMaterial().getDiffuseColor(colour);
		assertEquals(new Color3f(0, 0, 1), colour);
		assertEquals(3 + 6, ((IndexedGeometryArray) x3d.getGeometry()).getIndexCount());
		// The same Shape3D object shows that tree.wrl was not loaded a second time.
		assertSame(vrml, shape(nodes[2]));
		// the y up library object turned z up, scaled and moved by the matrix, then moved to the
		// reference point, which lies (10, 20, 0) off the origin the first one set
		Transform3D placement = new Transform3D();
		((TransformGroup) nodes[2]).getTransform(placement);
		// (0, 1, 0) turned z up is (0, 0, 1), the matrix makes it (1, 0, 2), and the reference
		// point adds (10, 20, 0), giving (11, 20, 2).
		Point3d top = new Point3d(0, 1, 0);
		placement.transform(top);
		assertEquals(new Point3d(11, 20, 2), top);
	}

	/**
	 * A library object without the optional mime type is loaded by its extension, and a node given
	 * later replaces it below the same placement.
	 */
	@Test(timeout = 20000)
	public void loadsWithoutMimeTypeAndTakesAReplacement() throws Exception {
		write(folder.newFile("box.wrl"), "#VRML V2.0 utf8\nShape { geometry IndexedFaceSet { coord Coordinate { point [ 0 0 0, 1 0 0, 1 1 0 ] }"
				+ " coordIndex [ 0, 1, 2, -1 ] } }\n");
		File city = write(folder.newFile("city.gml"), "<core:CityModel xmlns:core=\"http://www.opengis.net/citygml/1.0\""
				+ " xmlns:frn=\"http://www.opengis.net/citygml/cityfurniture/1.0\" xmlns:gml=\"http://www.opengis.net/gml\">"
				+ "<core:cityObjectMember><frn:CityFurniture>" + implicit(1, "x", "box.wrl").replace("<core:mimeType>x</core:mimeType>", "")
				+ "</frn:CityFurniture></core:cityObjectMember></core:CityModel>");
		Document document = DocumentReader.createReader(city, new File("config/schema/CityGML-V1-0-0.xml").toURI(), false,
				null, new File("config/appearance.xml").toURI(), null).parse(null, null, null);
		NodeElement furniture = (NodeElement) below((NodeElement) document.getRoot(), "cityObjectMember");
		ImplicitGeometry implicit = new ImplicitGeometry((NodeElement) below(furniture, "lod1ImplicitRepresentation"),
				new Registry<String, SharedGroup>());
		Node node = implicit.visualize(null);
		assertEquals(3, ((IndexedGeometryArray) shape(node).getGeometry()).getIndexCount());

		// Given its own node, the implicit geometry keeps showing the same shape.
		implicit.setJ3DNode(node);
		assertEquals(3, ((IndexedGeometryArray) shape(node).getGeometry()).getIndexCount());
		Shape3D replacement = new Shape3D();
		BranchGroup group = new BranchGroup();
		group.addChild(replacement);
		implicit.setJ3DNode(group);
		// The outer node stays the same object, while the replacement shape now sits below its
		// placement.
		assertSame(node, implicit.getJ3DNode());
		assertSame(replacement, shape(node));
	}
}
