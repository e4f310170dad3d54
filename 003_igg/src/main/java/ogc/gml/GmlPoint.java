package ogc.gml;

import solbelor.portrayal.GmlScene3d;

import javax.media.j3d.Node;

/**
 * A GML point.
 */
public class GmlPoint extends GmlGeometry {

	public GmlPoint() {
		this("gml", Document.GML, "Point");
	}

	public GmlPoint(String prefix, String namespace, String localName) {
		super(prefix, namespace, localName);
	}

	/**
	 * @return a shape of its point
	 */
	public Node visualize(GmlScene3d scene) throws Exception {
		return visualizePoints(scene, false);
	}
}
