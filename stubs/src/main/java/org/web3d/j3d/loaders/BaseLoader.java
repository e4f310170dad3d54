/*
 * Stand-in for the common base of the web3d loaders for Java 3D. It builds Java 3D nodes from the
 * nodes a library object needs (Group, Transform, Shape, Appearance, Material, IndexedFaceSet,
 * Coordinate), which the subclasses read into elements as X3D names them; others are passed over.
 */
package org.web3d.j3d.loaders;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Group;
import javax.media.j3d.Material;
import javax.media.j3d.Node;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Color3f;
import javax.vecmath.Vector3d;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.web3d.vrml.nodes.VRMLScene;
import org.web3d.vrml.renderer.j3d.nodes.J3DVRMLNode;

import com.sun.j3d.loaders.LoaderBase;
import com.sun.j3d.loaders.ParsingErrorException;
import com.sun.j3d.loaders.Scene;
import com.sun.j3d.loaders.SceneBase;
import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;

public abstract class BaseLoader extends LoaderBase {

	/** The group built by the last load. */
	protected BranchGroup root;

	/** Reads the file into its root element. */
	protected abstract Element read(Reader reader) throws Exception;

	public Scene load(Reader reader) throws FileNotFoundException {
		try {
			root = new BranchGroup();
			Node node = build(read(reader));
			if (node != null)
				root.addChild(node);
		} catch (Exception e) {
			throw (ParsingErrorException) new ParsingErrorException(e.toString()).initCause(e);
		}
		SceneBase scene = new SceneBase();
		scene.setSceneGroup(root);
		return scene;
	}

	public Scene load(String fileName) throws FileNotFoundException {
		return load(new FileReader(fileName));
	}

	public Scene load(URL url) throws FileNotFoundException {
		try {
			return load(new InputStreamReader(url.openStream()));
		} catch (IOException e) {
			throw new FileNotFoundException(e.toString());
		}
	}

	public VRMLScene getVRMLScene() {
		J3DVRMLNode node = () -> root;
		return () -> node;
	}

	private static Node build(Element e) {
		String type = e.getTagName();
		if (type.equals("Shape"))
			return shape(e);
		Group group = new Group();
		if (type.equals("Transform")) {
			// Only translation, rotation and scale are read in this stub; a Transform's center and
			// scaleOrientation fields, which VRML97 and X3D apply, are ignored.
			float[] t = floats(e, "translation", 0, 0, 0), r = floats(e, "rotation", 0, 0, 1, 0), s = floats(e,
					"scale", 1, 1, 1);
			Transform3D transform = new Transform3D();
			transform.set(new AxisAngle4d(r[0], r[1], r[2], r[3]));
			transform.setTranslation(new Vector3d(t[0], t[1], t[2]));
			Transform3D scale = new Transform3D();
			scale.setScale(new Vector3d(s[0], s[1], s[2]));
			transform.mul(scale);
			group = new TransformGroup(transform);
		}
		for (Element child : children(e)) {
			Node node = build(child);
			if (node != null)
				group.addChild(node);
		}
		return group.numChildren() > 0 ? group : null;
	}

	private static Shape3D shape(Element e) {
		Shape3D shape = new Shape3D();
		Appearance appearance = new Appearance();
		Element material = child(child(e, "Appearance"), "Material");
		if (material != null) {
			// This stub fixes ambient at 0.2 grey, emissive at black and shininess at 64. It
			// ignores ambientIntensity, emissiveColor and shininess, which VRML97 and X3D
			// Materials define.
			appearance.setMaterial(new Material(new Color3f(0.2f, 0.2f, 0.2f), new Color3f(), new Color3f(floats(
					material, "diffuseColor", 0.8f, 0.8f, 0.8f)), new Color3f(floats(material, "specularColor", 0,
					0, 0)), 64));
			float transparency = floats(material, "transparency", 0)[0];
			if (transparency > 0)
				appearance.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.NICEST,
						transparency));
		}
		Element faces = child(e, "IndexedFaceSet");
		if (faces != null) {
			if (faces.getAttribute("solid").equalsIgnoreCase("false"))
				appearance.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_FILL,
						PolygonAttributes.CULL_NONE, 0, true));
			// faces are separated by -1
			float[] index = floats(faces, "coordIndex");
			int[] indices = new int[index.length], counts = new int[index.length + 1];
			int n = 0, faceCount = 0, count = 0;
			for (float i : index) {
				if (i >= 0) {
					indices[n++] = (int) i;
					count++;
				} else if (count > 0) {
					counts[faceCount++] = count;
					count = 0;
				}
			}
			if (count > 0)
				counts[faceCount++] = count;
			GeometryInfo info = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
			info.setCoordinates(floats(child(faces, "Coordinate"), "point"));
			info.setCoordinateIndices(Arrays.copyOf(indices, n));
			info.setStripCounts(Arrays.copyOf(counts, faceCount));
			new NormalGenerator(floats(faces, "creaseAngle", 0)[0]).generateNormals(info);
			shape.setGeometry(info.getIndexedGeometryArray());
		}
		shape.setAppearance(appearance);
		return shape;
	}

	/** The child elements, each USE replaced by the element of that DEF name. */
	private static List<Element> children(Element e) {
		List<Element> children = new ArrayList<Element>();
		NodeList nodes = e.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (!(nodes.item(i) instanceof Element))
				continue;
			Element child = (Element) nodes.item(i);
			String use = child.getAttribute("USE");
			if (use.length() > 0) {
				NodeList all = e.getOwnerDocument().getElementsByTagName("*");
				for (int j = 0; j < all.getLength(); j++) {
					// There is no break, so the last element with that DEF anywhere in the
					// document wins, whereas VRML97 and X3D bind a USE to the latest DEF before
					// it.
					if (use.equals(((Element) all.item(j)).getAttribute("DEF")))
						child = (Element) all.item(j);
				}
			}
			children.add(child);
		}
		return children;
	}

	private static Element child(Element e, String type) {
		if (e != null) {
			for (Element child : children(e)) {
				if (child.getTagName().equals(type))
					return child;
			}
		}
		return null;
	}

	private static float[] floats(Element e, String field, float... defaults) {
		String value = e == null ? "" : e.getAttribute(field).trim();
		if (value.length() == 0)
			return defaults;
		String[] words = value.split("[\\s,]+");
		float[] numbers = new float[words.length];
		for (int i = 0; i < words.length; i++)
			numbers[i] = Float.parseFloat(words[i]);
		return numbers;
	}
}
