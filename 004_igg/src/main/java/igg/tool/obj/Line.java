/*
 * Holds one OBJ line element as lists of vertices resolved from an OBJFile, and exports it as a
 * Java 3D line strip or a GML LineString. References are split on slashes: part 0 is resolved
 * against v elements and part 1 against vt elements. A positive reference is used as a 1-based
 * index; a negative one counts back from the line's own position. Both output methods read the
 * point list at index 0, and only the Java 3D path reads texture coordinates.
 */
package igg.tool.obj;

import java.util.ArrayList;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.LineStripArray;
import javax.media.j3d.Shape3D;
import javax.vecmath.Point3d;
import javax.vecmath.TexCoord2f;
import javax.vecmath.TexCoord3f;

import org.jdom.Element;
import org.jdom.Namespace;

public class Line {
	private ArrayList<ArrayList<Vertex>> nodes;
	
	public Line(ContentElement line, OBJFile context){
		// A first reference like 4 gives one list of points; 4/9 adds a second list for texture
		// coordinates.
		int arraySize = line.value.get(0).toString().split("/").length;
		nodes = new ArrayList<ArrayList<Vertex>>();
		for (int index = 0; index < arraySize; index++){
			nodes.add(new ArrayList<Vertex>());
		}
		
		String[] vertexType = new String[] {"v", "vt"};
		for (Object value : line.value){
			String[] indices = value.toString().split("/");
			
			for (int index = 0; index < indices.length; index++){
				if (indices[0].trim().length() > 0){
					int contentIndex = Integer.parseInt(indices[index]) - 1;
					// Same backward walk as in Face: -1 finds the nearest earlier element of the
					// part's type, and -2 the second nearest.
					if (contentIndex < 0){
						int lineIndex = line.getLineIndex() - 1;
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
	 * Gets the coordiante vertices of this line.
	 * 
	 * @return Coordinate vertices
	 */
	public ArrayList<Vertex> getLinePoints() {
		return nodes.get(0);
	}
	/**
	 * Gets the texture coordinate vertices of this line.
	 * 
	 * @return Texture coordinate vertices
	 */
	public ArrayList<Vertex> getTextureCoordinates() {
		return nodes.get(1);
	}
	
	/**
	 * The vertices make one connected strip, so A B C D draws segments AB, BC and CD. Java 3D
	 * rejects a line of fewer than 2 vertices.
	 */
	public GeometryArray getJ3DGeometryArray(){
		Point3d[] points = new Point3d[nodes.get(0).size()];
		int index = 0;
		for (Vertex v : nodes.get(0)) points[index++] = v.toPoint3d();
		
		LineStripArray line;
		// Without a texture list the strip carries coordinates only; otherwise the first texture
		// vertex decides between 2 and 3 texture coordinates per vertex.
		if (nodes.size() < 2){
			line = new LineStripArray(nodes.get(0).size(), GeometryArray.COORDINATES, new int[] {nodes.get(0).size()});
		} else{
			int textureFormat = nodes.get(1).get(0).getDimension() > 2 ? GeometryArray.TEXTURE_COORDINATE_3 : GeometryArray.TEXTURE_COORDINATE_2;
			line = new LineStripArray(nodes.get(0).size(), GeometryArray.COORDINATES | textureFormat, 32, new int[2], new int[] {nodes.get(0).size()});
		}
		line.setCoordinates(0, points);
		
		// Texture coordinates are stored from vertex 0 of set 0, in the same order as the points.
		if (nodes.size() > 1 && nodes.get(1).get(0).getDimension() > 2){
			TexCoord3f[] textureCoordinates = new TexCoord3f[nodes.get(1).size()];
			index = 0;
			for (Vertex v : nodes.get(1)) textureCoordinates[index++] = v.toTexCoordinate3f();
			line.setTextureCoordinates(0, 0, textureCoordinates);
		} else if (nodes.size() > 1){
			TexCoord2f[] textureCoordinates = new TexCoord2f[nodes.get(1).size()];
			index = 0;
			for (Vertex v : nodes.get(1)) textureCoordinates[index++] = v.toTexCoordinate2f();
			line.setTextureCoordinates(0, 0, textureCoordinates);
		}
		
		return line;
	}
	
	public Shape3D getJ3DShape(){
		Shape3D shape = new Shape3D();
		shape.setUserData("line");
		shape.addGeometry(getJ3DGeometryArray());
		return shape;
	}
	
	public Element getGMLGeometryElement(){
		Namespace gml = Namespace.getNamespace("gml", "http://www.opengis.net/gml");
		Element gmlLineSting = new Element("LineString", gml);
		Element gmlPosList = new Element("posList", gml);
		// The dimension attribute follows the first vertex alone: fewer than three values gives 2,
		// otherwise 3.
		if (nodes.get(0).get(0).getDimension() < 3){
			gmlPosList.setAttribute("srsDimension", "2", gml);
		} else {
			gmlPosList.setAttribute("srsDimension", "3", gml);
		}
		StringBuffer coordinateContent = new StringBuffer();
		// Front insertion writes the points in reverse order, so A B C appears as C B A; unlike
		// Face, no closing point is added.
		for (Vertex v : nodes.get(0)){
			coordinateContent.insert(0, " ");
			coordinateContent.insert(0, v.toGMLString());
		}
		gmlPosList.setText(coordinateContent.toString().trim());
		gmlLineSting.addContent(gmlPosList);
		return gmlLineSting;
	}
}
