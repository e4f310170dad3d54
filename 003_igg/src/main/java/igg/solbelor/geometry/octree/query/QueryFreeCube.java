package igg.solbelor.geometry.octree.query;

import igg.solbelor.geometry.octree.QueryRegion;

import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector4d;

/**
 * Definition eines gedrehten Suchsegments als Abfrage
 */
public class QueryFreeCube<T extends Tuple3d> implements QueryRegion<T>{
	
	private double[] queryCenter;
	private double[] queryExtend;
	private double[] preQueryExtend;
	private Matrix4d transformation;

	public QueryFreeCube(double[] center, double[] extend, double azimut, double zenit){
		this.queryCenter=center;
		this.queryExtend=extend;
		
		// The transform is applied right to left: shift the query center to the origin, apply the
		// inverted rotation, then shift back. This lets select test the unrotated box.
		Matrix4d toRotationCenter=new Matrix4d(1,0,0,-center[0],
				0,1,0,-center[1],
				0,0,1,-center[2],
				0,0,0,1);
		
		// A turn about x by the zenit, followed by one about z by the azimut.
		Matrix4d rotation=new Matrix4d(Math.cos(azimut),-Math.sin(azimut)*Math.cos(zenit),Math.sin(azimut)*Math.sin(zenit),0,
				Math.sin(azimut),Math.cos(azimut)*Math.cos(zenit),-Math.cos(azimut)*Math.sin(zenit),0,
				0,Math.sin(zenit),Math.cos(zenit),0,
				0,0,0,1);
		rotation.invert();
		
		
		// The turned box's reach along each axis, used only by intersects to prune cells: each
		// extend times the size of its turned axis' share of that axis. The inverted rotation is the
		// transposed one.
		this.preQueryExtend =new double[3];
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++)
				this.preQueryExtend[i] += Math.abs(rotation.getElement(j, i)) * extend[j];

		Matrix4d back=new Matrix4d(1,0,0,center[0],
				0,1,0,center[1],
				0,0,1,center[2],
				0,0,0,1);
		back.mul(rotation);
		back.mul(toRotationCenter);
		
		transformation=back;
	}
	
	public boolean intersects(double[] center, double extend) {
		// Bestimme den Abstand zwischen den Mittelpunkten beider Räume
		double dx = Math.abs(center[0] - queryCenter[0])-(extend + preQueryExtend[0]);
		double dy = Math.abs(center[1] - queryCenter[1])-(extend + preQueryExtend[1]);
		double dz = Math.abs(center[2] - queryCenter[2])-(extend + preQueryExtend[2]);

		if (dx <= 0 && dy <= 0 && dz <= 0)
			return true;
		return false;
	}

	/**
	 * Matches are appended without clearing result. It returns true only if something was added.
	 */
	public boolean select(List<T> source, List<T> result) {
		if (result == null || source == null)
			return false;
		int size = result.size();
		// Both vectors are reused for every point, so no allocation happens per point.
		Vector4d vector=new Vector4d(0,0,0,0);
		Vector4d transformed=new Vector4d();
		for (T s : source) {
			vector.x=s.x;
			vector.y=s.y;
			vector.z=s.z;
			// W must be 1 so the translation columns of the matrix take effect.
			vector.w=1;
			transformation.transform(vector,transformed);
			
			// Bestimme den Abstand zwischen den Mittelpunkten beider Räume
			double dx = Math.abs(transformed.x - (queryCenter[0]))-(queryExtend[0]);
			double dy = Math.abs(transformed.y - (queryCenter[1]))-(queryExtend[1]);
			double dz = Math.abs(transformed.z - (queryCenter[2]))-(queryExtend[2]);

			if (dx <= 0 && dy <= 0 && dz <= 0)
				result.add(s);
		}
		if (size < result.size())
			return true;
		return false;
	}
}
