package ogc.gml;

import solbelor.portrayal.GmlScene3d;

import javax.media.j3d.Node;

/**
 * A GML geometry that can be shown, and the plain kind for aggregates (MultiSurface, Solid, ...)
 * whose parts are shown.
 */
public class GmlGeometry extends GmlAbstractGeometry implements Visualizable {

	private Node j3dNode;

	public GmlGeometry(String prefix, String namespace, String localName) {
		super(prefix, namespace, localName);
	}

	public Node getJ3DNode() {
		return j3dNode;
	}

	public void setJ3DNode(Node node) {
		j3dNode = node;
	}

	/**
	 * @return null: no node is built here; a geometry is shown through the polygons of its
	 *         surfaces (see {@link GmlSurface#getGeometry()})
	 */
	public Node visualize(GmlScene3d scene) throws Exception {
		return null;
	}
}
