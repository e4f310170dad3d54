/*
 * Abstract base that every GML geometry class extends, adding only constructors to Gml.
 */
package ogc.gml;

/**
 * Base of all GML geometries.
 */
public abstract class GmlAbstractGeometry extends Gml {

	protected GmlAbstractGeometry(String prefix, String namespace, String localName) {
		super(prefix, namespace, localName);
	}

	/**
	 * Takes no prefix and binds the geometry to a document at once, before any parent would link
	 * it.
	 */
	protected GmlAbstractGeometry(String namespace, String localName, Document document) {
		super(null, namespace, localName);
		setDocument(document);
	}
}
