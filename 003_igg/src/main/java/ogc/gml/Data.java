package ogc.gml;

/**
 * Content of a document that is no GML object or property: a text value or a structure of further
 * data elements, with attributes.
 */
public class Data extends NodeElement {

	private String value;

	public Data(String localName) {
		super(null, null, localName);
	}

	String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * @return true if this element holds no further elements
	 */
	public boolean isDataLeaf() {
		return !hasChildren();
	}

	/**
	 * @return the value as Number if it reads as one, otherwise as String; null without value
	 */
	public Object getTypedValue() {
		return TypeDetection.getValue(value);
	}
}
