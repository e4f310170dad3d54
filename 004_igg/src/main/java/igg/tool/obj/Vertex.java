/*
 * Vertex keeps the numbers of one entry as a double array whose length matches the entry's value
 * count, and reads the same slots under position (x, y, z, w), texture (u, v) and normal (i, j, k)
 * names. It can be built from a ContentElement's values or from two or three explicit coordinates.
 * Converters turn the slots into vecmath points, vectors and texture coordinates, and into plain
 * or GML-ordered text. Point builds one Vertex for each referenced vertex entry and uses
 * getDimension and toGMLString to fill GML pos elements.
 */
package igg.tool.obj;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.TexCoord3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

/**
 * Class <code>Vertex</code> holds the coordinates of a vertex, texture
 * coordinate or normal entry of an OBJFile.
 */
public class Vertex
{       
    /**
     * Accessors index this array directly, so getY needs at least two values and getZ, getJ, getK
     * and the point and normal converters need three.
     */
    private double[] coordinates;
    
    /**
     * Creates a Vertex from the numeric values of the given ContentElement.
     * @param ce ContentElement holding the coordinate values
     */
    public Vertex( ContentElement ce ){
        coordinates = new double[ce.value.size()];
        for(int index=0; index<ce.value.size(); index++){
            // Only Double and Long values are copied; a value of any other type leaves its slot at
            // the array default 0.0, so values (1.5, 2L, "a") give {1.5, 2.0, 0.0}.
            if( ce.value.get(index) instanceof Double ) coordinates[index] = ((Double)ce.value.get(index)).doubleValue();
            if( ce.value.get(index) instanceof Long ) coordinates[index] = ((Long)ce.value.get(index)).doubleValue();
        }
    }
    
    public Vertex( double x, double y, double z ){
        coordinates = new double[]{x,y,z};
    }
    
    public Vertex( double x, double y ){
        coordinates = new double[]{x,y};
    }
    
    public int getDimension(){
        return coordinates.length;
    }
    
    public double getX(){
        return coordinates[0];
    }
    
    public double getY(){
        return coordinates[1];
    }
    
    public double getZ(){
        return coordinates[2];
    }
    
    public double getW(){
        // With fewer than four values the weight defaults to 1.0, so "1 2 3" gives w = 1.0.
        if(coordinates.length<4)return 1.0;
        return coordinates[3];
    }
    
    public double getU(){
        return coordinates[0];
    }
    
    public double getV(){
        // A one-value texture entry reports v as -1.0 instead of reading a missing slot.
        if(coordinates.length<2)return -1.0;
        return coordinates[1];
    }
    
    public double getI(){
        return coordinates[0];
    }
    
    public double getJ(){
        return coordinates[1];
    }
    
    public double getK(){
        return coordinates[2];
    }
    
    public Vector3f toNormal3f(){
        Vector3f normal = new Vector3f();
        normal.x=(float)getI();
        normal.y=(float)getJ();
        normal.z=(float)getK();
        return normal;
    }
    
    public Vector3d toNormal3d(){
        Vector3d normal = new Vector3d();
        normal.x=getI();
        normal.y=getJ();
        normal.z=getK();
        return normal;
    }
    
    /**
     * Each coordinate is narrowed from double to float, which may lose precision.
     */
    public Point3f toPoint3f(){    
        Point3f point = new Point3f();
        point.x=(float)getX();
        point.y=(float)getY();
        point.z=(float)getZ();
        return point;
    }
    
    public Point3d toPoint3d(){    
        Point3d point = new Point3d();
        point.x=getX();
        point.y=getY();
        point.z=getZ();
        return point;
    }
    
    public TexCoord2f toTexCoordinate2f(){
        TexCoord2f point = new TexCoord2f();
        point.x=(float)getU();
        point.y=(float)getV();
        return point;
    }
    
    public TexCoord3f toTexCoordinate3f(){
        TexCoord3f point = new TexCoord3f();
        point.x=(float)getU();
        point.y=(float)getV();
        // z is taken from the third value, so (0.5, 0.25, 0.7) gives (0.5, 0.25, 0.7). A negative
        // value becomes 0.
        if(getZ()<0) point.z=0;
            else point.z=(float)getZ();
        return point;
    }
    
    @Override
    public String toString(){
        StringBuffer out = new StringBuffer();
        // All stored values are written in stored order, so (1, 2) gives "1.0 2.0" and a
        // four-value vertex keeps its fourth value, unlike toGMLString.
        for(double coordinate:coordinates){
            out.append( coordinate);
            out.append( " ");
        }
        return out.toString().trim();
    }
    
    public String toGMLString(){
        StringBuffer out = new StringBuffer();
        // Values are written in the order x, z, y, so (1, 2, 3) gives "1.0 3.0 2.0". A vertex of
        // two values is written x, y, and a fourth value is dropped.
        out.append( coordinates[0] );
        out.append( " " );
        if( coordinates.length>2 ){
            out.append( coordinates[2] );
            out.append( " " );
        }
        out.append( coordinates[1] );
        out.append( " ");
        return out.toString().trim();
    }
    
}
