/*
 * Inner octree node that splits its cube into eight octants, each holding a leaf cell or another
 * inner node. An add routes the point to its octant, creates a leaf there on first use and, when
 * that leaf refuses, puts the node returned by its split in its place and retries. Queries skip
 * any subtree whose cube the region misses; removals follow the same octant path and drop children
 * that become empty.
 */
package igg.solbelor.geometry.octree.node;

import igg.solbelor.geometry.octree.OctreeNode;
import igg.solbelor.geometry.octree.QueryRegion;

import java.util.List;

import javax.vecmath.Tuple3d;

@SuppressWarnings("unchecked")
public class OctreeNodeImpl<T extends Tuple3d> implements OctreeNode<T> {

	/**
	 * Indexed by octant number; a slot stays null until a point lands there.
	 */
	private OctreeNode<T>[] children;
	private double[] center;
	/**
	 * Half the edge length of this node's cube.
	 */
	private double cellExtend;
	
	public OctreeNodeImpl(double[] center, double cellExtend) {
		this.center=center;
		this.cellExtend=Math.abs(cellExtend);
		children=new OctreeNode[8];
	}
	
	public boolean addContent(T content) {
		int index=getCellIndex(content);
		if(index<0||index>=8)
			return false;

		return addContent(index,content);
	}

	/**
	 * Liefere den zu dem Inhalt passenden Index
	 */
	private int getCellIndex(T content) {

		// The index adds 4 when x is not above the center, 2 for y and 1 for z, so ties go to the
		// lower side: center (500,500,500) and point (600,400,500) give 0+2+1 = 3.
		if(center[0]<content.x){
			if(center[1]<content.y){
				if(center[2]<content.z)
					return 0;
				return 1;
			}
			if(center[2]<content.z)
				return 2;
			return 3;
		}
		if(center[1]<content.y){
			if(center[2]<content.z)
				return 4;
			return 5;
		}
		if(center[2]<content.z)
			return 6;
		return 7;
	}
	
	/**
	 * Einfügen von Inhalt an entsprechender Stelle
	 */
	private boolean addContent(int cellIndex, T content) {

		// Wenn kein passender Rezeptor existiert, erschaffe diesen!
		if(children[cellIndex]==null){
			double[] center=new double[this.center.length];
			// The child gets half this extend and its center moves by that half toward its octant;
			// extend 500 at 500 gives octant 0 center 750 with extend 250.
			double extend=cellExtend/2;
			switch (cellIndex) {
			case 0:
				center[0]=this.center[0]+extend;
				center[1]=this.center[1]+extend;
				center[2]=this.center[2]+extend;
				break;
			case 1:
				center[0]=this.center[0]+extend;
				center[1]=this.center[1]+extend;
				center[2]=this.center[2]-extend;
				break;
			case 2:
				center[0]=this.center[0]+extend;
				center[1]=this.center[1]-extend;
				center[2]=this.center[2]+extend;
				break;
			case 3:
				center[0]=this.center[0]+extend;
				center[1]=this.center[1]-extend;
				center[2]=this.center[2]-extend;
				break;
			case 4:
				center[0]=this.center[0]-extend;
				center[1]=this.center[1]+extend;
				center[2]=this.center[2]+extend;
				break;
			case 5:
				center[0]=this.center[0]-extend;
				center[1]=this.center[1]+extend;
				center[2]=this.center[2]-extend;
				break;
			case 6:
				center[0]=this.center[0]-extend;
				center[1]=this.center[1]-extend;
				center[2]=this.center[2]+extend;
				break;
			case 7:
				center[0]=this.center[0]-extend;
				center[1]=this.center[1]-extend;
				center[2]=this.center[2]-extend;
				break;
			default:
				break;
			}
			children[cellIndex]=new OctreeCell<T>(center,extend);
		}
		
		boolean success=children[cellIndex].addContent(content);
		
		if(!success){
			// Splitte den Rezeptor in mehrere kleinere auf, wenn notwendig
			children[cellIndex]=((OctreeCell<T>)children[cellIndex]).split();
			// The retry goes into the new node, which splits again, one level deeper, if the
			// points still share one octant.
			success=children[cellIndex].addContent(content);
		}
		
		return success;
	}

	public void query(QueryRegion<T> query, List<T> result) {
		if(query.intersects(center, cellExtend)){
			for (int index = 0; index < children.length; index++) {
				OctreeNode<T> ocn=children[index];
				if(ocn!=null)
					ocn.query(query,result);
			}			
		}
		else{
			return;
		}
	}

	public boolean removeContent(T content) {
		int index=getCellIndex(content);
		if(index<0||index>=8)
			return false;
		
		return removeContent(index,content);
	}
	
	private boolean removeContent(int cellIndex, T content) {
		if(children[cellIndex]==null)
			return false;
		
		boolean removed=children[cellIndex].removeContent(content);
		if(removed&&children[cellIndex].isEmpty()){
			children[cellIndex]=null;
		}
		
		return removed;
	}

	public boolean isEmpty() {
		boolean empty=true;
		for(int index=0; index<children.length; index++){
			OctreeNode<T> ocn=children[index];
			empty&=(ocn==null||ocn.isEmpty());
		}
		return empty;
	}
}
