package ogc.gml;

import solbelor.portrayal.GmlScene3d;

import javax.media.j3d.Node;

/**
 * A GML curve (LineString, Curve, curve segments).
 */
public class GmlCurve extends GmlGeometry {

	public GmlCurve(String prefix, String namespace, String localName) {
		super(prefix, namespace, localName);
	}

	/**
	 * @return a shape of a line strip through its points
	 */
	public Node visualize(GmlScene3d scene) throws Exception {
		return visualizePoints(scene, true);
	}
}
