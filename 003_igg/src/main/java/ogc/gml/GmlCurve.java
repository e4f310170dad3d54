package ogc.gml;

/**
 * A GML curve (LineString, Curve, curve segments).
 */
public class GmlCurve extends GmlGeometry {

	public GmlCurve(String prefix, String namespace, String localName) {
		super(prefix, namespace, localName);
	}
}
