/*
 * Nodes of an eight-way point tree: each holds one point and, after its first insert, eight child
 * slots. Insert walks down by octant until it finds a near-duplicate or an empty slot.
 */
package igg.solbelor.geometry.kdtree;

import java.io.Serializable;

import javax.vecmath.Point3f;

public class KDTreeNode implements Serializable{

	private static final long serialVersionUID = 8389320387619754L;

	private KDTreeNode[] child;
	
	private Point3f content;
	
	public static float EPSILON = 0.01f;
	
	public KDTreeNode(Point3f content,KDTreeNode parent) {
		this.content = content;
		this.child = null;
	}
	
	public Point3f insert(KDTreeNode node){
		// The vecmath epsilonEquals test passes when every coordinate differs by at most EPSILON,
		// so (0,0,0) and (0.005,0,0) match, and the point already stored is returned instead.
		if(node.getContent().epsilonEquals(content, EPSILON)){
			return content;
		}
		int index = getSectionIndex(node);
		// The eight-slot array is created only when the first child arrives, so leaves cost no
		// array.
		if(this.child == null){
			this.child = new KDTreeNode[8];
			this.child[index] = node;
			return node.getContent();
		}else if(this.child[index]!=null){
			return this.child[index].insert(node);
		}else{
			this.child[index] = node;
			return node.getContent();
		}
		
	}

	private Point3f getContent() {
		return content;
	}

	 /**
	  * A zero difference counts as non-negative. A z difference of zero or more adds 4 to the low
	  * part, which comes from x and y: e.g. delta (-1, 2, -3) gives 2.
	  */
	 protected int getSectionIndex(KDTreeNode node){
		 
		 Point3f nc = node.getContent();
		 
		 float deltaX = nc.x - this.content.x;
		 float deltaY = nc.y - this.content.y;
		 float deltaZ = nc.z - this.content.z;
		 
		 int index =-1;;
		 if(deltaX<0){
			 if(deltaY<0){
				 if(deltaZ<0){
					 index = 3;
				 }else{
					 index = 7;
				 }
			 }else{
				 if(deltaZ<0){
					 index = 2;
				 }else{
					 index = 6;
				 }
			 }
		 }else{
			 if(deltaY<0){
				 if(deltaZ<0){
					 index = 0;
				 }else{
					 index = 4;
				 }
			 }else{
				 if(deltaZ<0){
					 index = 1;
				 }else{
					 index = 5;
				 }
			 }
		 }
		return index;
	 }
	
}
