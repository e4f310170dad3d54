/*
 * Measures heap use while an octree is built from ten million random points between 0 and 1000 on
 * each axis, then runs one sphere query of radius 10 at the middle of that space. Used heap is
 * printed before the list is filled, after it, and after the list is dropped.
 */
package igg.solbelor.geometry.octree.example;

import igg.solbelor.geometry.octree.Octree;
import igg.solbelor.geometry.octree.query.QuerySphere;

import java.util.LinkedList;
import java.util.Random;

import javax.vecmath.Point3d;

public class OctreeTest {

	public static void main(String[] args) {
		Random r=new Random(System.currentTimeMillis());
		Runtime rt=Runtime.getRuntime();
		LinkedList<Point3d> p3d=new LinkedList<Point3d>();
		System.out.println(rt.totalMemory()-rt.freeMemory());
		for(int i=0; i<10000000; i++)
			p3d.add(new Point3d(r.nextDouble()*1000,r.nextDouble()*1000,r.nextDouble()*1000));
		System.out.println(rt.totalMemory()-rt.freeMemory());
		Octree<Point3d> octree=new Octree<Point3d>(p3d);
		// Dropping the list and requesting collection keeps the list out of the third reading.
		p3d=null; System.gc();
		System.out.println(rt.totalMemory()-rt.freeMemory());
		QuerySphere<Point3d> qs=new QuerySphere<Point3d>(new double[]{500,500,500},10);
		LinkedList<Point3d> queryResult=new LinkedList<Point3d>();
		octree.query(qs, queryResult);
		
	}
}
