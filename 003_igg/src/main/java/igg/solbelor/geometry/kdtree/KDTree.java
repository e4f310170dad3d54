/*
 * Entry point to an eight-way point tree; insert returns the point kept in the tree.
 */
package igg.solbelor.geometry.kdtree;

import java.io.Serializable;

import javax.vecmath.Point3f;

public class KDTree implements Serializable{
	
	private static final long serialVersionUID = -593007741619101801L;
	private KDTreeNode root;
	
	public Point3f insert(Point3f p){
		if(root ==null){
			// The first point becomes the root and is returned as given, with no duplicate check.
			root = new KDTreeNode(p,null);
			return p;
		}else{
			return root.insert(new KDTreeNode(p,null));
		}
		
	}

}
