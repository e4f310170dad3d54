package ogc.gml;

/**
 * A GML multi point.
 */
public class GmlMultiPoint extends GmlGeometry {

	public GmlMultiPoint(String prefix, String namespace, String localName) {
		super(prefix, namespace, localName);
	}
}
