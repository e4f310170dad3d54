package ogc.gml;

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
}
