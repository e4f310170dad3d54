package ogc.gml;

import solbelor.portrayal.GmlScene3d;

import java.util.Iterator;

import javax.media.j3d.Node;

/**
 * A GML object that can be shown as a Java 3D node.
 */
public interface Visualizable {

	boolean hasChildren();

	Iterator<Element> getChildren();

	Node getJ3DNode() throws Exception;

	void setJ3DNode(Node node) throws Exception;

	/**
	 * @return the node built for the scene, or null if this object builds none itself
	 */
	Node visualize(GmlScene3d scene) throws Exception;
}
