package ogc.gml;

/**
 * An XML attribute of an element.
 */
public class Attribute {

	private String namespace;
	private String localName;
	private String value;

	public Attribute(String namespace, String localName, String value) {
		this.namespace = namespace;
		this.localName = localName;
		this.value = value;
	}

	String getNamespace() {
		return namespace;
	}

	public String getLocalName() {
		return localName;
	}

	String getValue() {
		return value;
	}

	/**
	 * @return the value as Number if it reads as one, otherwise as String
	 */
	public Object getTypedValue() {
		return TypeDetection.getValue(value);
	}
}
