/*
 * Collects the faces that follow a group line in an OBJFile and exports them together as one Java
 * 3D shape, one GML CompositeSurface, or nested point rings. Every Face is built in the
 * constructor, so the later calls only convert the stored faces and do not read the file again.
 * Group names come from the values on the group line.
 */
package igg.tool.obj;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import javax.media.j3d.Shape3D;
import javax.vecmath.Point3d;

import org.jdom.Element;
import org.jdom.Namespace;

public class Group {
	private String[] name;
	private ArrayList<Face> faces;
	
	public Group(ContentElement group, OBJFile context){
		// One name is kept per value on the group line, each converted to its string form, so a
		// numeric name such as 12 is stored as text.
		name = new String[group.getValues().length];
		for (int index = 0; index < group.value.size(); index++){
			name[index] = group.value.get(index).toString();
		}
		
		faces = new ArrayList<Face>();
		
		// Scanning starts at the group's own line and stops at the next g element or a null
		// element; other element types, such as v, are passed over.
		for (int lineIndex = group.getLineIndex(); lineIndex < context.getContentCount(); lineIndex++){
			ContentElement current = context.getContentElement(lineIndex);
			if (current == null || current.type.equals("g")){
				break;
			} else if (current.type.equals("f")){
				faces.add(new Face(current, context));
			}
		}
	}

	/**
	 * Gets the array of names of this group.
	 * 
	 * @return Group names
	 */
	public String[] getNames() {
		return name;
	}
	/**
	 * Renames this group at the specific index of the 
	 * array of names to the given name.
	 * 
	 * @param index Index of array of names
	 * @param name Name of group
	 */
	public void setName(int index, String name) {
		this.name[index] = name;
	}

	public Iterator<Face> getFaces() {
		return faces.iterator();
	}
	
	public LinkedList<LinkedList<LinkedList<Point3d>>> getFacesAsRings() {
		LinkedList<LinkedList<LinkedList<Point3d>>> rings = new LinkedList<LinkedList<LinkedList<Point3d>>>();
		for (Face face : faces){
			rings.add(face.getGeometryElement());
		}
		return rings;
	}
	
	public Shape3D getJ3DShape(){
		Shape3D shape = new Shape3D();
		// The whole names array becomes the user data, and each face adds its own geometry array
		// to this one shape.
		shape.setUserData(name);
		for (Face face : faces){
			shape.addGeometry(face.getJ3DGeometryArray());
		}
		return shape;
	}
	
	public Element getGMLGeometryElement(){
		Namespace gml = Namespace.getNamespace("gml", "http://www.opengis.net/gml");
		Element gmlCompositeSurface = new Element("CompositeSurface", gml);
		
		for (Face f : faces){
			Element gmlSurfaceMember = new Element("surfaceMember", gml);
			gmlSurfaceMember.addContent(f.getGMLGeometryElement());
			gmlCompositeSurface.addContent(gmlSurfaceMember);
		}
		
		return gmlCompositeSurface;
	}
}
