package ogc.gml;

import solbelor.portrayal.GmlScene3d;

import javax.media.j3d.Node;

/**
 * A GML multi point.
 */
public class GmlMultiPoint extends GmlGeometry {

	public GmlMultiPoint(String prefix, String namespace, String localName) {
		super(prefix, namespace, localName);
	}

	/**
	 * @return a shape of its points
	 */
	public Node visualize(GmlScene3d scene) throws Exception {
		return visualizePoints(scene, false);
	}
}
