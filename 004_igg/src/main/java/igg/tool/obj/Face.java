/*
 * Holds one OBJ face as per-part lists of vertices resolved from an OBJFile, and turns them into
 * Java 3D geometry, a GML Polygon, or a list of point rings. The constructor splits each face
 * reference, such as 3/5/2, on slashes. Part 0 is resolved against v elements, part 1 against vt
 * and part 2 against vn, either by absolute 1-based index or, for negative references, by counting
 * back from the face's own line. Every output method reads the boundary list at index 0; only the
 * Java 3D path also uses texture coordinates and normals.
 */
package igg.tool.obj;

import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;
import com.sun.j3d.utils.geometry.Stripifier;

import java.util.ArrayList;
import java.util.LinkedList;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.Shape3D;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.TexCoord3f;
import javax.vecmath.Vector3f;

import org.jdom.Element;
import org.jdom.Namespace;

public class Face {
	private ArrayList<ArrayList<Vertex>> nodes;
	
	public Face(ContentElement face, OBJFile context){
		// The number of per-part lists comes from the first reference alone: 7 gives one list, 7/2
		// gives two, and 7//3 or 7/2/3 give three.
		int arraySize = face.value.get(0).toString().split("/").length;
		nodes = new ArrayList<ArrayList<Vertex>>();
		for (int index = 0; index < arraySize; index++){
			nodes.add(new ArrayList<Vertex>());
		}
		String[] vertexType = new String[] {"v", "vt", "vn"};
		for (Object value : face.value){
			String[] indices = value.toString().split("/");
			
			for (int index = 0; index < indices.length; index++){
				// An empty part, such as the texture part of "4//1", is skipped.
				if (indices[index].trim().length() > 0){
					// OBJ indices are 1-based. A negative reference is relative: -1 reads the latest
					// element of the part's type ("v", "vt" or "vn") before the face.
					int contentIndex = Integer.parseInt(indices[index]) - 1;
					if (contentIndex < 0){
						int lineIndex = face.getLineIndex() - 1;
						// Each earlier element of the matching type counts once; e.g. -2 becomes
						// contentIndex -3, back starts at -2, and the walk stops at the second
						// matching v, vt or vn element.
						for (int back = contentIndex + 1; back < 0; ){
							if (context.getContentElement(--lineIndex).type.equals(vertexType[index])) back++;
						}
						nodes.get(index).add(new Vertex(context.getContentElement(lineIndex)));
					} else{
						nodes.get(index).add(new Vertex(context.getContentElement(vertexType[index], contentIndex)));
					}
				}
			}
		}
	}
	
	/**
	 * Only an empty boundary list is set up; neither the ring element nor the file is read here.
	 */
	public Face(Element gmlLinearRing, OBJFile file) {
		int arraySize = 1;
		nodes = new ArrayList<ArrayList<Vertex>>();
		for (int index = 0; index < arraySize; index++){
			nodes.add(new ArrayList<Vertex>());
		}
	}
	/**
	 * Gets the coordiante vertices of this face.
	 * 
	 * @return Coordinate vertices
	 */
	public ArrayList<Vertex> getBoundaryPoints() {
		return nodes.get(0);
	}
	/**
	 * Gets the texture coordinate vertices of this face.
	 * 
	 * @return Texture coordinate vertices
	 */
	public ArrayList<Vertex> getTextureCoordinates() {
		return nodes.get(1);
	}
	/**
	 * Gets the normal vactor vertices of this face.
	 * 
	 * @return Normal vactor vertices
	 */
	public ArrayList<Vertex> getNormals() {
		return nodes.get(2);
	}
	
	public GeometryArray getJ3DGeometryArray(){
		GeometryInfo geometry = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
		
		Point3f[] points = new Point3f[nodes.get(0).size()];
		int index = 0;
		for (Vertex v : nodes.get(0)) points[index++] = v.toPoint3f();
		
		geometry.setCoordinates(points);
		// The polygon is one strip of all its points.
		geometry.setStripCounts(new int[] {points.length});
		
		// A reference like 4//1 leaves the texture list empty, so texture setup is skipped.
		if (nodes.size() > 1 && !nodes.get(1).isEmpty()){
			//Read texture coordinates as TexCoord3f (if dimension > 2) else TexCoord2f 
			if (nodes.get(1).get(0).getDimension() > 2){
				geometry.setTextureCoordinateParams(1, 3);
				TexCoord3f[] textureCoordinates = new TexCoord3f[nodes.get(1).size()];
				index = 0;
				for (Vertex v : nodes.get(1)) textureCoordinates[index++] = v.toTexCoordinate3f();
				geometry.setTextureCoordinates(0, textureCoordinates);
			} else {
				geometry.setTextureCoordinateParams(1, 2);
				TexCoord2f[] textureCoordinates = new TexCoord2f[nodes.get(1).size()];
				index = 0;
				for (Vertex v : nodes.get(1)) textureCoordinates[index++] = v.toTexCoordinate2f();
				geometry.setTextureCoordinates(0, textureCoordinates);
			}
		}
		
		// Normals given in the file are used as they are; otherwise NormalGenerator computes them
		// from the polygon, triangulating it for the Stripifier that follows.
		if (nodes.size() > 2 && !nodes.get(2).isEmpty()){
			Vector3f[] normals = new Vector3f[nodes.get(2).size()];
			index = 0;
			for (Vertex v : nodes.get(2)) normals[index++] = v.toNormal3f();
			geometry.setNormals(normals);
		} else{
			NormalGenerator ng = new NormalGenerator();
			ng.generateNormals(geometry);
		}
		
		Stripifier st = new Stripifier();
		st.stripify(geometry);
		
		// The three flags ask for a by-reference, interleaved, NIO-buffer geometry array.
		return geometry.getGeometryArray(true, true, true);
	}

	public Shape3D getJ3DShape(){
		Shape3D shape = new Shape3D();
		shape.setUserData("face");
		shape.addGeometry(getJ3DGeometryArray());
		return shape;
	}
	
	public Element getGMLGeometryElement(){
		Namespace gml = Namespace.getNamespace("gml", "http://www.opengis.net/gml");
		Element gmlPolygon = new Element("Polygon", gml);
		Element gmlExterior = new Element("exterior", gml);
		Element gmlLinearRing = new Element("LinearRing", gml);
		Element gmlPosList = new Element("posList", gml);
		gmlPosList.setAttribute("srsDimension", "3", gml);
		StringBuffer coordinateContent = new StringBuffer();
		// Each vertex is inserted at the front, so the posList lists vertices in reverse file
		// order.
		for (Vertex v : nodes.get(0)){
			coordinateContent.insert(0, " ");
			coordinateContent.insert(0, v.toGMLString());
		}
		int length = nodes.get(0).size();
		// The ring is closed when the first and last vertices differ as GML text: A B C becomes C
		// B A after the loop, and A C B A after this step.
		if (length > 0 && !nodes.get(0).get(0).toGMLString().equals(nodes.get(0).get(length-1).toGMLString())){
			coordinateContent.insert(0, " ");
			coordinateContent.insert(0, nodes.get(0).get(0).toGMLString());
		}
		gmlPosList.setText(coordinateContent.toString().trim());
		gmlLinearRing.addContent(gmlPosList);
		gmlExterior.addContent(gmlLinearRing);
		gmlPolygon.addContent(gmlExterior);
		
		return gmlPolygon;
	}

	public LinkedList<LinkedList<Point3d>> getGeometryElement(){
		LinkedList<Point3d> geometry = new LinkedList<Point3d>();
		for (Vertex v : nodes.get(0)){
			geometry.add(v.toPoint3d());
		}
		int length = nodes.get(0).size();
		// Unlike the GML output, this ring keeps file order: A B C becomes A B C A.
		if (length > 0 && !nodes.get(0).get(0).toGMLString().equals(nodes.get(0).get(length-1).toGMLString())){
			geometry.add(nodes.get(0).get(0).toPoint3d());
		}
		LinkedList<LinkedList<Point3d>> polygon = new LinkedList<LinkedList<Point3d>>();
		polygon.add(geometry);
		
		return polygon;
	}
}
