/*
 * Builds a planar polygon from ESRI ring coordinates and keeps a Path2D outline of its first ring
 * along with that ring's signed area; other polygons' first rings can then be absorbed as holes.
 * For PolygonZ the vertices are fitted to a plane by principal component analysis in the inner
 * Plane3d and projected to 2D, while other types use x and y directly. merge checks that the
 * planes match, then bounding boxes, then containment of each vertex, before it appends a ring and
 * its area. validate then uses those areas to reverse rings so outer and inner rings get opposite
 * orientation. The ring list passed in is kept as the same object, so merges add to the caller's
 * list.
 */
package esri.geometry;

import Jama.Matrix;
import Jama.SingularValueDecomposition;

import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.util.ArrayList;

import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class Polygon2d {

	/**
	 * Interleaved vertex arrays with dimension values per vertex; index 0 is the outer ring and
	 * later entries are rings added by merge.
	 */
	private ArrayList<double[]> rings;
	
	private Path2D path;
	private Plane3d plane;
	/**
	 * Signed area of the first ring's outline, set by calculateArea; its sign decides whether
	 * validate reverses the outer ring.
	 */
	private double area;
	/**
	 * Areas of merged rings, where innerArea.get(i-1) belongs to rings.get(i).
	 */
	private ArrayList<Double> innerArea;
	/**
	 * Vertex stride of the arrays in rings, kept even when the constructor reduces its local dim
	 * to 2.
	 */
	private int dimension;
	public Polygon2d(ArrayList<double[]> geometry, int type, int dim) {
		rings = geometry;
		
		innerArea = new ArrayList<Double>();
		path = null;
		dimension = dim;
		// 15: ESRI shape type PolygonZ
		if( type != Geometry.POLYGON_Z ) {
			path = new Path2D.Double();

			double[] ring = geometry.get(0);
			// Types 21 to 29 with more than two values per vertex are cut down to x,y so the loop
			// below can step by 2.
			if( dim > 2 && type > 20 && type < 30 ) { ring = reduceDimension(ring, dim, 2); dim = 2; }
			
			path.moveTo(ring[0], ring[1]);
			int pointCount = ring.length/dim;
			for( int i = 1; i < pointCount; i++ ) {
				
				path.lineTo(ring[dim*i+0], ring[dim*i+1]);
				
			}
			path.closePath();
		}
		else {

			plane = new Plane3d(reduceDimension(geometry.get(0), dim, 3));
			path = plane.getRing2d();
			
		}
		
		calculateArea();
	}
	
	/**
	 * Reverses vertex order in place by swapping whole vertices of dimension2 values; with 4
	 * vertices it swaps 0 with 3 and 1 with 2, and with an odd count the middle vertex stays. The
	 * same array is returned.
	 */
	private double[] reverseOrder(double[] dvs, int dimension2) {
		int count = dvs.length / dimension2;
		for( int i = 0; i < count/2; i++ ) {
			for( int j = 0; j < dimension2; j++ ) {
				
				double store = dvs[i*dimension2 + j];
				dvs[i*dimension2 + j] = dvs[(count-i-1)*dimension2 + j];
				dvs[(count-i-1)*dimension2 + j] = store;
			}
		}
		return dvs;
	}
	/**
	 * Trapezoid sum over consecutive path points. For the square (0,0),(1,0),(1,1),(0,1) only the
	 * edge (1,1)->(0,1) adds anything, 0.5*(-1)*2, giving -1, so counterclockwise rings come out
	 * negative.
	 */
	private double calculateArea() {
		
		area = 0.0;

		PathIterator pi = path.getPathIterator(new AffineTransform());
		double[] values = new double[6];
		
		// Seeding x,y from the first point makes the loop's first step add zero.
		pi.currentSegment(values);
		
		double x = values[0];
		double y = values[1];
		while(!pi.isDone()) {
			
			pi.currentSegment(values);
			
			area += 0.5 * ( (values[0] - x) * (values[1] + y) );
			
			x = values[0];
			y = values[1];
			
			pi.next();
		}
		
		return area;
	}

	/**
	 * Keeps the first dimSOLL values of each vertex, e.g. x,y,z of an x,y,z,m ring when dim is 4
	 * and dimSOLL is 3; input with fewer than 3 values per vertex is returned as is.
	 */
	private double[] reduceDimension(double[] geom, int dim, int dimSOLL) {
		if( dim < 3 ) return geom;
		int count = geom.length / dim;
		double[] ring = new double[count*dimSOLL];

		for( int i = 0; i < count; i++ )
			for( int j = 0; j < dimSOLL; j++ )
				ring[i*dimSOLL+j] = geom[i*dim+j];
		
		return ring;
	}
	
	public boolean merge(Polygon2d polygon) {
		
		// Either both polygons lie on equal planes or neither has a plane; any other combination
		// is rejected.
		if( plane != null && polygon.plane != null ) {
			if( !plane.equals(polygon.plane) ) return false;
		}
		else if( plane != null || polygon.plane != null ) return false;
		// A PolygonZ ring is compared in this polygon's projection, not in its own.
		Path2D inner = plane != null ? plane.createPath2D(reduceDimension(polygon.rings.get(0), dimension, 3)) : polygon.path;
		
		if( path != null && polygon.path != null ) {

			// Bounding-box rejection runs before the per-vertex containment test.
			if( path.getBounds2D().contains(inner.getBounds2D()) ) {
				
				PathIterator pi = inner.getPathIterator(new AffineTransform());
				double[] coordinates = new double[6];
				
				boolean merge = true;
				// An empty ring is never merged.
				if( pi.isDone() ) merge = false;
				while( !pi.isDone() ) {
					
					pi.currentSegment(coordinates);
					merge = merge && path.contains(coordinates[0], coordinates[1]);
					
					pi.next();
				}
				
				if( merge ) {

					rings.add(polygon.rings.get(0));
					innerArea.add(polygon.area);
				}
				return merge;
			}
			return false;
		}
		return false;
	}
	
	/**
	 * Reverses rings in place so the outer ring's stored area becomes non-negative and each inner
	 * ring's stored area non-positive; the stored areas themselves are not recalculated.
	 */
	public void validate() {
		
		if( area < 0.0 ) rings.set(0, reverseOrder(rings.get(0), dimension));
		for( int i = 1; i < rings.size(); i++ ) 
			if( innerArea.get(i-1) > 0.0 ) rings.set(i, reverseOrder(rings.get(i), dimension));
		
	}

	public ArrayList<double[]> getRings() {
		return rings;
	}
	
	/**
	 * Least-squares plane through a 3D ring, together with a rotation into its principal axes that
	 * is used to flatten rings onto it.
	 */
	private class Plane3d {
		
		private Matrix3d projection;
		private Point3d origin;
		private Vector3d normal;
		private double distance;
		private Path2D ring2d;
		
		public Path2D getRing2d() {
			return ring2d;
		}
		
		public Plane3d(double[] ring) {
			
			origin = createOrigin(ring);
			
			Matrix[] svd = pca(ring, origin);
			
			// The columns of U become the rows of the projection. The third, the direction of least
			// spread, serves as the normal, and the plane lies at distance normal . origin.
			projection = new Matrix3d(svd[0].getColumnPackedCopy());
			projection.getRow(2, normal = new Vector3d());
			distance = normal.dot(new Vector3d(origin));
			
			ring2d = createPath2D(ring);
		}
		
		/**
		 * Rotates each vertex into the principal frame and divides by its third coordinate. On the
		 * plane that coordinate equals distance, so in-plane coordinates are scaled by 1/distance,
		 * the same for every ring projected through this plane.
		 */
		private Path2D createPath2D(double[] ring) {

			Path2D.Double path = new Path2D.Double();
			
			int pointCount = ring.length/3;
			Vector3d v3d = new Vector3d(ring[0], ring[1], ring[2]);
			projection.transform(v3d);
			v3d.scale( 1.0 / v3d.z );
			
			path.moveTo(v3d.x, v3d.y);
			for( int i = 1; i < pointCount; i++ ) {
				
				v3d = new Vector3d(ring[3*i+0], ring[3*i+1], ring[3*i+2]);
				projection.transform(v3d);
				v3d.scale( 1.0 / v3d.z );
				path.lineTo(v3d.x, v3d.y);
				
			}
			path.closePath();
			
			return path;
		}
		
		/**
		 * Planes match when normals agree within 0.0001 radians and distances are equal, or when
		 * normals point opposite (angle within 0.0001 of pi) and distances have opposite sign,
		 * because flipping the normal negates normal . origin.
		 */
		public boolean equals(Object obj) {
			
			if( obj == null || !(obj instanceof Plane3d) ) return false;
			
			Plane3d p3d = (Plane3d)obj;
			
			double angle = normal.angle(p3d.normal);
			if( angle < 0.0001 && Math.abs(distance - p3d.distance) < 0.0001 )
				return true;
			else if( angle > 3.141492653589793 && Math.abs(distance + p3d.distance) < 0.0001 )
				return true;
				
			return false;
		}
		
		/**
		 * Centres the vertices on org and scales them by 1/sqrt(n-1), so the matrix times its
		 * transpose is the covariance and the left singular vectors are its principal axes in
		 * order of decreasing spread. Only bases[0], the 3x3 U, is filled.
		 */
		private Matrix[] pca(double[] ring, Point3d org) {
			
			int count = ring.length / 3;
			double factor = 1.0 / Math.sqrt(count - 1);
			Matrix matrix = new Matrix(3, count);
			
			for( int i = 0; i < count; i++ ) {
				matrix.set(0, i, (ring[i*3+0] - org.x) * factor );
				matrix.set(1, i, (ring[i*3+1] - org.y) * factor );
				matrix.set(2, i, (ring[i*3+2] - org.z) * factor );
			}
			SingularValueDecomposition svd = matrix.svd();
			
			Matrix[] bases = new Matrix[3];
			bases[0] = svd.getU().getMatrix(0, 2, 0, 2);
			
			return bases;
		}

		/**
		 * Mean of all vertices, used as the plane's origin.
		 */
		private Point3d createOrigin(double[] ring) {

			double[] pos = new double[3];
			int count = ring.length / 3;
			for( int i = 0; i < count; i++ )
				for( int j = 0; j < 3; j++ )
					pos[j] += ring[i*3+j] / count;
			
			return new Point3d(pos);
		}
	}
    
    
}
