package ogc.gml;

/**
 * A patch of a GML surface (PolygonPatch, Triangle, Rectangle), made of rings like a polygon.
 */
public class GmlSurfacePatch extends GmlGeometry {

	public GmlSurfacePatch(String prefix, String namespace, String localName) {
		super(prefix, namespace, localName);
	}
}
