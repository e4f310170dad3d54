/*
 * Turns one shapefile geometry record and its attribute row into a GML feature tree. createShapes
 * walks the records of a Shapefile, skips null shapes and builds a Shape from each record's
 * content and the matching database row. The constructor maps the record's shape type to one of
 * the five category constants and cuts coordinate tuples down to two or three values. getFeature
 * then reads the coordinates and dimension fields to emit a point, multipoint, curve, surface or
 * patched surface element, followed by a metadata element built from the attribute row.
 */
package esri;

import esri.geometry.Geometry;
import esri.geometry.GeometryRecordContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ogc.gml.Data;
import ogc.gml.GmlCurve;
import ogc.gml.GmlFeature;
import ogc.gml.GmlGeometry;
import ogc.gml.GmlMultiPoint;
import ogc.gml.GmlPoint;
import ogc.gml.GmlProperty;
import ogc.gml.GmlRing;
import ogc.gml.GmlSurface;
import ogc.gml.GmlSurfacePatch;
import ogc.gml.Location;

public class Shape {
	
	public static final int POINT = 0;
	public static final int POINTS = 1;
	
	public static final int CURVE = 10;
	
	public static final int SURFACE = 20;
	public static final int PATCHED_SURFACE = 21;
	
	/**
	 * Holds one of the category constants above; only the constructor's switch assigns it.
	 */
	private int type;
	/**
	 * After construction this is always 2 or 3, and it is cast to a byte for each Location.
	 */
	private int dimension;
	
	/**
	 * Outer list has one entry per sub-geometry, read by index in getCurve, getSurface and
	 * getPatch; each inner list holds flat arrays of dimension-sized tuples.
	 */
	private ArrayList<ArrayList<double[]>> coordinates;
	
	private HashMap<String, Object> metadata;
	
	/**
	 * Record i is paired with database row i, so the table rows must follow record order; without
	 * a database every metadata map is null. Skipped NULL_SHAPE records make the list shorter than
	 * the record count.
	 */
	public static List<Shape> createShapes(Shapefile shp){
		List<Shape> shapes = new LinkedList<Shape>();
		
		int records = shp.getGeometry().getRecordCount();
		for(int i=0; i<records; i++){
			GeometryRecordContent grc = shp.getGeometry().getRecord(i).getContent();
			if(grc.getShapeType() != Geometry.NULL_SHAPE){
				shapes.add(new Shape(grc, shp.getDatabase() == null ? null : shp.getDatabase().getRecord(i)));
			}
		}
		
		return shapes;
	}
	
	public Shape(GeometryRecordContent grc, HashMap<String, Object> metadata){
		
		// Target tuple width: type codes strictly between 10 and 20, or above 30, keep three
		// values, and all other codes keep two.
		int dimSOLL = 2;
		if((grc.getShapeType() < 20 && grc.getShapeType() > 10) || grc.getShapeType() > 30)
			dimSOLL = 3;
		
		switch(grc.getShapeType()){
			case Geometry.POINT:
			case Geometry.POINT_Z:
			case Geometry.POINT_M:
				type = POINT;
				break;
			
			case Geometry.POLYLINE:
			case Geometry.POLYLINE_Z:
			case Geometry.POLYLINE_M:
				type = CURVE;
				break;
				
			case Geometry.POLYGON:
			case Geometry.POLYGON_Z:
			case Geometry.POLYGON_M:
				type = SURFACE;
				break;
				
			case Geometry.MULTI_POINT:
			case Geometry.MULTI_POINT_Z:
			case Geometry.MULTI_POINT_M:
				type = POINTS;
				break;
				
			case Geometry.MULTI_PATCH:
				type = PATCHED_SURFACE;
				break;
		}
		
		coordinates = grc.getGeometry();
		
		this.metadata = metadata;
		
		dimension = grc.getDimension();
		
		// Reduction runs only when the record carries more values per tuple than the target, e.g.
		// 4 values with a target of 3; entries of the list from grc.getGeometry() are replaced in
		// place.
		if(dimension > dimSOLL){
			for(int i=0; i<coordinates.size(); i++){
				ArrayList<double[]> polygon = coordinates.get(i);
				for(int j=0; j<polygon.size(); j++){
					polygon.set(j, reduceDimension(polygon.get(j), dimension, dimSOLL));
				}
			}
		}
		// The getters build every Location with this width, so it must match the trimmed arrays.
		dimension = dimSOLL;
	}
	
	public GmlFeature getFeature() throws Exception{
		GmlFeature shape = new GmlFeature("ESRI-Shapefile-Record");
		
		GmlProperty geometryProperty = null;
		
		switch(type){
		case POINT:
			// search for first point --> point
			geometryProperty = new GmlProperty("gml", "http://www.opengis.net/gml", "pointProperty");
			geometryProperty.addChild(this.getPoint());
			break;
		case POINTS:
			// search for first point array --> multipoint
			geometryProperty = new GmlProperty("gml", "http://www.opengis.net/gml", "multiPointProperty");
			geometryProperty.addChild(this.getPoints());
			break;
		case CURVE:
			// check number of sub geometries --> multicurve or not
			GmlGeometry gmc = null;
			// With more than one sub-geometry the curves are wrapped in a MultiCurve as
			// curveMember children; a single one becomes a plain curveProperty.
			if(coordinates.size() > 1)
				gmc = new GmlGeometry("gml", "http://www.opengis.net/gml", "MultiCurve");
			
			for(int i=0; i<coordinates.size(); i++){
				
				// Each property is added to gmc only when the next is created, and the last one
				// after the loop. With three parts, properties 0 and 1 are added on passes 2 and
				// 3, and property 2 below. On the first pass geometryProperty is still null, so a
				// null gmc is never touched.
				if(geometryProperty != null)
					gmc.addChild(geometryProperty);
				
				if(gmc != null)
					geometryProperty = new GmlProperty("gml", "http://www.opengis.net/gml", "curveMember");
				else
					geometryProperty = new GmlProperty("gml", "http://www.opengis.net/gml", "curveProperty");
				
				geometryProperty.addChild(this.getCurve(i));
			}
			
			if(gmc != null){
				gmc.addChild(geometryProperty);
				geometryProperty = new GmlProperty("gml", "http://www.opengis.net/gml", "multiCurveProperty");
				geometryProperty.addChild(gmc);
			}
			// polyline --> curve, polyline array --> multicurve
			break;
		case SURFACE:
			// check number of sub geometries --> multisurface or not
			GmlGeometry gms = null;
			// Same deferred-add pattern as the curve branch, with surfaceMember children inside a
			// MultiSurface.
			if(coordinates.size() > 1)
				gms = new GmlGeometry("gml", "http://www.opengis.net/gml", "MultiSurface");
			
			for(int i=0; i<coordinates.size(); i++){
				
				if(geometryProperty != null)
					gms.addChild(geometryProperty);
				
				if(gms != null)
					geometryProperty = new GmlProperty("gml", "http://www.opengis.net/gml", "surfaceMember");
				else
					geometryProperty = new GmlProperty("gml", "http://www.opengis.net/gml", "surfaceProperty");
				
				geometryProperty.addChild(this.getSurface(i));
			}
			
			if(gms != null){
				gms.addChild(geometryProperty);
				geometryProperty = new GmlProperty("gml", "http://www.opengis.net/gml", "multiSurfaceProperty");
				geometryProperty.addChild(gms);
			}
			// polygon --> surface, polygon array --> multisurface
			break;
		case PATCHED_SURFACE:
			geometryProperty = new GmlProperty("gml", "http://www.opengis.net/gml", "surfaceProperty");
			geometryProperty.addChild(this.getPatchedSurface());
			
			// patches --> patched surface
			break;
		}
		
		// Stays null for curve or surface records with no sub-geometries, leaving a feature with
		// at most metadata.
		if(geometryProperty != null)
			shape.addChild(geometryProperty);
		
		// No metadata element is written when there is no attribute row or the row is empty.
		if(metadata != null && !metadata.isEmpty())
			shape.addChild(this.getMetadata());
		
		return shape;
	}
	
	/**
	 * Each attribute becomes a Data child named by its key and holding the value's toString; a
	 * null value gives a child with no value set.
	 */
	private Data getMetadata() throws Exception{
		Data metadata = new Data("metadata");
		
		for(Map.Entry<String, Object> field : this.metadata.entrySet()){
			Data mdfield = new Data(field.getKey());
			if(field.getValue() != null)
				mdfield.setValue(field.getValue().toString());
			metadata.addChild(mdfield);
		}
		
		return metadata;
	}
	
	/**
	 * Array 0 of the entry becomes the exterior LinearRing and each further array an interior
	 * ring, so three arrays give one exterior and two interiors. An empty entry makes get(0) throw
	 * IndexOutOfBoundsException.
	 */
	private GmlSurface getSurface(int polygonIndex) throws Exception{
		GmlSurface gs = new GmlSurface("gml", "http://www.opengis.net/gml", "Polygon");
		
		ArrayList<double[]> polygon = coordinates.get(polygonIndex);
		GmlProperty gp = new GmlProperty("gml", "http://www.opengis.net/gml", "exterior");
		gs.addChild(gp);
		GmlRing gr = new GmlRing("gml", "http://www.opengis.net/gml", "LinearRing");
		gp.addChild(gr);
		Location location = new Location(gr, polygon.get(0), (byte) dimension);
		gr.addChild(location);
		
		for(int i=1; i<polygon.size(); i++){
			gp = new GmlProperty("gml", "http://www.opengis.net/gml", "interior");
			gs.addChild(gp);
			gr = new GmlRing("gml", "http://www.opengis.net/gml", "LinearRing");
			gp.addChild(gr);
			location = new Location(gr, polygon.get(i), (byte) dimension);
			gr.addChild(location);
		}
		
		return gs;
	}
	
	/**
	 * Each coordinate entry becomes one PolygonPatch under a single patches property, giving one
	 * Surface rather than a MultiSurface.
	 */
	private GmlSurface getPatchedSurface() throws Exception{
		GmlSurface gs = new GmlSurface("gml", "http://www.opengis.net/gml", "Surface");
		
		GmlProperty gp = new GmlProperty("gml", "http://www.opengis.net/gml", "patches");
		gs.addChild(gp);
		
		for(int i=0; i<coordinates.size(); i++){
			gp.addChild(this.getPatch(i));
		}
		
		return gs;
	}
	
	/**
	 * Ring layout matches getSurface: array 0 is exterior, the rest are interior rings.
	 */
	private GmlSurfacePatch getPatch(int index) throws Exception{
		GmlSurfacePatch gs = new GmlSurfacePatch("gml", "http://www.opengis.net/gml", "PolygonPatch");
		
		ArrayList<double[]> polygon = coordinates.get(index);
		GmlProperty gp = new GmlProperty("gml", "http://www.opengis.net/gml", "exterior");
		gs.addChild(gp);
		GmlRing gr = new GmlRing("gml", "http://www.opengis.net/gml", "LinearRing");
		gp.addChild(gr);
		Location location = new Location(gr, polygon.get(0), (byte) dimension);
		gr.addChild(location);
		
		for(int i=1; i<polygon.size(); i++){
			gp = new GmlProperty("gml", "http://www.opengis.net/gml", "interior");
			gs.addChild(gp);
			gr = new GmlRing("gml", "http://www.opengis.net/gml", "LinearRing");
			gp.addChild(gr);
			location = new Location(gr, polygon.get(i), (byte) dimension);
			gr.addChild(location);
		}
		
		return gs;
	}
	
	/**
	 * Only the entry's first array is written, as the whole LineString's coordinates.
	 */
	private GmlCurve getCurve(int curveIndex) throws Exception{
		GmlCurve gc = new GmlCurve("gml", "http://www.opengis.net/gml", "LineString");
		
		ArrayList<double[]> polyline = coordinates.get(curveIndex);
		Location location = new Location(gc, polyline.get(0), (byte) dimension);
		gc.addChild(location);
		
		return gc;
	}
	/**
	 * All points come from the first array of the first entry, passed whole to one Location.
	 */
	private GmlMultiPoint getPoints() throws Exception{
		GmlMultiPoint gmp = new GmlMultiPoint("gml", "http://www.opengis.net/gml", "MultiPoint");
		
		ArrayList<double[]> coordinates = this.coordinates.get(0);
		Location location = new Location(gmp, coordinates.get(0), (byte) dimension);
		gmp.addChild(location);
		
		return gmp;	
	}
	
	/**
	 * Uses the first array of the first entry; it throws IndexOutOfBoundsException if either is
	 * empty.
	 */
	private GmlPoint getPoint() throws Exception{		
		GmlPoint point = new GmlPoint();
		
		ArrayList<double[]> coordinates = this.coordinates.get(0);
		Location location = new Location(point, coordinates.get(0), (byte) dimension);
		point.addChild(location);
		
		return point;	
	}
	
	/**
	 * Keeps the first dimSOLL values of each dim-sized tuple. With dim 4, dimSOLL 3 and 8 input
	 * values, count is 2 and the 6 results are inputs 0 to 2 and 4 to 6. Widths below 3 are
	 * returned unchanged.
	 */
	private double[] reduceDimension(double[] geom, int dim, int dimSOLL){
		if(dim < 3)
			return geom;
		
		int ip=0;
		int op=0;
		
		// Integer division drops any trailing values that do not fill a whole tuple.
		int count = geom.length/dim;
		
		double[] reduced = new double[count*dimSOLL];
		
		// copy the first dimSOLL values of every dim-sized tuple
		while(ip < count*dim){
			for(int i=0; i<dimSOLL; i++){
				reduced[op+i] = geom[ip+i];
			}
						
			op+=dimSOLL;
			ip+=dim;
		}
	
		return reduced;
	}
}
