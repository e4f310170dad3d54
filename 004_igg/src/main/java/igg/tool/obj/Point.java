package igg.tool.obj;

import java.util.ArrayList;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.PointArray;
import javax.media.j3d.Shape3D;
import javax.vecmath.Point3d;

import org.jdom.Element;
import org.jdom.Namespace;

/**
 * Class <code>Point</code> holds the vertices referenced by a point entry of an OBJFile.
 */
public class Point
{
    private ArrayList<Vertex> points = new ArrayList<Vertex>();
    
    /**
     * Creates a corrisponding Point to the given ContentElement
     * @param point A ContentElement of the point-type of a OBJFile
     * @param context OBJFile to which the ContentElement belongs
     */
    public Point( ContentElement point, OBJFile context ){
        
        // Each value is taken as its text. Blank values are skipped; any other value must
        // parse as an integer, or NumberFormatException is thrown.
        for(Object value:point.value){
            String vid = value.toString(); 
            if(vid.trim().length()>0){                
                // Positive references are 1-based over "v" elements, so "3" becomes
                // getContentElement("v", 2).
                int contentIndex = Integer.parseInt(vid)-1;
                if(contentIndex<0){
                    // Negative references count back over the "v" elements before the point, so
                    // "-1" is the latest vertex; other elements in between are passed over.
                    int lineIndex = point.getLineIndex()-1;
                    for(int back = contentIndex+1; back<0; ){
                        if(context.getContentElement(--lineIndex).type.equals("v")) back++;
                    }
                    points.add(new Vertex(context.getContentElement(lineIndex)));
                }else{
                    points.add(new Vertex(context.getContentElement("v",contentIndex)));
                }
            }
        }
    }
    
    /**
     * Function to return a PointArray like the javax.media.j3d.PointArray
     * @return PointArray
     */
    public GeometryArray getJ3DGeometryArray(){
        
        Point3d[] points = new Point3d[this.points.size()];
        int index = 0;
        for(Vertex v:this.points){
            // toPoint3d reads three values, so every referenced vertex needs at least three.
            points[index++] = v.toPoint3d();
        }
        PointArray pointArray = new PointArray( this.points.size(), GeometryArray.COORDINATES ); //andere flags möglich
        pointArray.setCoordinates(0,points);
        return pointArray;
    }
    
    /** 
     * Function to return a Shape3D like the javax.media.j3d.Shape3D
     * @return Shape3D
     */
    public Shape3D getJ3DShape(){
        Shape3D shape = new Shape3D();
        shape.setUserData("line");
        shape.addGeometry(getJ3DGeometryArray());
        return shape;
    }
    
    /**
     * Function to get a GML MultiPoint-Element
     * @return Element MultiPoint-Geometry
     */
    public Element getGMLGeometryElement(){
        Namespace gml = Namespace.getNamespace("gml","http://www.opengis.net/gml");
        Element gmlMultiPoint  = new Element("MultiPoint",gml);
        
        Element gmlPointMember = new Element("pointMember",gml);
        Element gmlPoint = new Element("Point",gml);
        Element gmlPos = new Element("pos",gml);
        
        for(Vertex v:points){
            // New elements are made on each pass because a JDOM element can have only one parent.
            gmlPointMember = new Element("pointMember",gml);
            gmlPoint = new Element("Point",gml);
            gmlPos = new Element("pos",gml);
            // Vertices with four values are also tagged 3D; toGMLString writes only three.
            if(v.getDimension()<3){
                gmlPos.setAttribute("srsDimension","2",gml);
            }else{
                gmlPos.setAttribute("srsDimension","3",gml);
            }
            gmlPos.setText(v.toGMLString().trim());
            
            gmlPoint.addContent(gmlPos);
            gmlPointMember.addContent(gmlPoint);
            gmlMultiPoint.addContent(gmlPointMember);
        }
        return gmlMultiPoint;
    }
}
