/*
 * Benchmarks an octree filled with ten million random points one at a time, then times a million
 * sorted sphere queries around the middle of the space, printing elapsed time and used heap when
 * the flags allow. The search time printed is wall time minus the summed values that querySorted
 * returns, which are shown apart as sort time. One axis-aligned and one turned box query follow,
 * with no output of their results.
 */
package igg.solbelor.geometry.octree.example;

import igg.solbelor.geometry.octree.Octree;
import igg.solbelor.geometry.octree.node.OctreeCell;
import igg.solbelor.geometry.octree.query.QueryCube;
import igg.solbelor.geometry.octree.query.QueryFreeCube;
import igg.solbelor.geometry.octree.query.QuerySphere;

import java.util.LinkedList;
import java.util.Random;

import javax.vecmath.Point3d;

public class OctreeTest2 {

	public static void main(String[] args) {
		boolean timing=true;
		boolean memory=true;
		
		// Left null when memory is false; each use of it is guarded by that flag.
		Runtime rt = null;
		
		if(memory){
			rt=Runtime.getRuntime();
			System.out.println(((rt.totalMemory()-rt.freeMemory())/1024.0/1024.0)+" MB RAM used");
		}
		
		// These are static settings shared by every octree, and cells read them on each insert.
		// They must be set before adding points. With minCellExtend 0, a full cell splits once it
		// holds 75 points, unless they all lie at one place.
		Octree.splitCount = 75;
		Octree.minCellExtend=0;
		double[] center={500,500,500};
		// Points are drawn between 0 and 1000 on each axis, matching this center and extend of
		// 500.
		double extend=500;
		Octree<Point3d> octree=new Octree<Point3d>(center,extend);
		int size = 10000000;
		Random r=new Random(System.currentTimeMillis());
		long iniTime=0;
		if(timing)
			iniTime=System.currentTimeMillis();
		
		for (int i = 0; i < size; i++) {
			Point3d pnt=new Point3d(r.nextDouble()*1000,r.nextDouble()*1000,r.nextDouble()*1000);
			octree.addContent(pnt);
		}
		
		if(timing)
			System.out.println("Initialised ("+((System.currentTimeMillis()-iniTime)/1000.0)+"s)");
		
		if(memory)
			System.out.println(((rt.totalMemory()-rt.freeMemory())/1024.0/1024.0)+" MB RAM used");
		// The static minimum is lowered on each split in any tree and starts at positive infinity,
		// so it prints Infinity when no cell was ever split.
		System.out.println("Octree min cell extend: " + OctreeCell.realisedMinCellExtend);
		System.out.println("Octree depth: " + octree.getOctreeDepth());

		// QuerySphere
		System.out.println("QuerySphere<Point3d>");
		
		Point3d c=new Point3d(center);
		long time= System.currentTimeMillis();
		int qcount = 1000000;
		LinkedList<Point3d> queryResult = new LinkedList<Point3d>();
		QuerySphere<Point3d> qs = new QuerySphere<Point3d>(new double[] { 500,500,500 }, 10);
		long sort = 0;
		long sortTime = 0;
		long resultSize = 0;
		for (int j = 0; j < qcount; j++) {
			// Clearing each round makes resultSize a sum of single-query counts, averaged by
			// integer division when printed.
			queryResult.clear();
			sortTime = octree.querySorted(qs, queryResult, c);
			if (timing)
				sort += sortTime;
			if (timing)
				resultSize += queryResult.size();
		}
		if(timing)
			System.out.println(" Time (octree size: " + size + " :query count: "
				+ qcount + " :result size: ~" + (resultSize / qcount) + ") Octree-Search:"
				+ ((double) (System.currentTimeMillis() - time - sort) / 1000) + ": sort result:" + (sort / 1000.0)
				+ "");
		
		QueryCube<Point3d> qc=new QueryCube<Point3d>(new double[] { 500,500,500 },new double[] { 20,10,10 });
		queryResult=new LinkedList<Point3d>();
		System.out.println("QueryCube<Point3d>");
		octree.query(qc,queryResult );
		
		QueryFreeCube<Point3d> qfc=new QueryFreeCube<Point3d>(new double[] { 500,500,500 },new double[] { 20,10,10 },Math.PI*0.25,Math.PI*0.25);
		queryResult=new LinkedList<Point3d>();
		System.out.println("QueryFreeCube<Point3d>");
		octree.query(qfc,queryResult );
		
	}

}
