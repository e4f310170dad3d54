package ogc.gml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * An XML element of a GML document with its attributes and child elements. An element without a
 * document of its own belongs to the document of its parent.
 */
public class NodeElement implements Element {

	private String prefix;
	private String namespace;
	private String localName;
	private Document document;
	private NodeElement parent;
	private ArrayList<Element> children;
	private ArrayList<Attribute> attributes;

	public NodeElement(String prefix, String namespace, String localName) {
		this.prefix = prefix;
		this.namespace = namespace;
		this.localName = localName;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getLocalName() {
		return localName;
	}

	public Document getDocument() {
		if (document == null && parent != null)
			return parent.getDocument();
		return document;
	}

	void setDocument(Document document) {
		this.document = document;
	}

	public Element getParentElement() {
		return parent;
	}

	public void setParent(NodeElement parent) {
		this.parent = parent;
	}

	/**
	 * Appends the child and makes this element its parent.
	 */
	public void addChild(Element child) {
		appendChild(child);
		child.setParent(this);
	}

	/**
	 * Appends the child without changing its parent, for objects that stay where they are defined.
	 */
	void appendChild(Element child) {
		if (children == null)
			children = new ArrayList<Element>();
		children.add(child);
	}

	public void removeChild(Element child) {
		if (children != null)
			children.remove(child);
	}

	public boolean hasChildren() {
		return children != null && !children.isEmpty();
	}

	public int countChildren() {
		return children == null ? 0 : children.size();
	}

	public Iterator<Element> getChildren() {
		if (children == null)
			return Collections.<Element> emptyList().iterator();
		return children.iterator();
	}

	/**
	 * @return the first child element with this local name, or null
	 */
	public Element getFirstChild(String localName) {
		if (children != null)
			for (Element child : children)
				if (child instanceof NodeElement && localName.equals(((NodeElement) child).getLocalName()))
					return child;
		return null;
	}

	/**
	 * @return the text of the first child with this local name, or null if there is no such child
	 *         or it holds no text
	 */
	public String getChildValueByLocalName(String localName) {
		Element child = getFirstChild(localName);
		if (child instanceof Data)
			return ((Data) child).getValue();
		return null;
	}

	public void addAttribute(Attribute attribute) {
		if (attributes == null)
			attributes = new ArrayList<Attribute>();
		attributes.add(attribute);
	}

	/**
	 * @return the attributes (ogc.gml.Attribute), possibly none
	 */
	public Object[] getAttributes() {
		if (attributes == null)
			return new Object[0];
		return attributes.toArray();
	}

	/**
	 * @return the value of the first attribute with this local name, or null
	 */
	String getAttributeValue(String localName) {
		if (attributes != null)
			for (Attribute attribute : attributes)
				if (attribute.getLocalName().equals(localName))
					return attribute.getValue();
		return null;
	}

	/**
	 * @return the value of the attribute with this local name as Number or String, or null
	 */
	public Object getTypedAttributeValue(String localName) {
		return TypeDetection.getValue(getAttributeValue(localName));
	}

	/**
	 * Adds the locations of this element and of all elements below it, in document order.
	 */
	void collectLocations(List<Location> locations) {
		if (children != null)
			for (Element child : children) {
				if (child instanceof Location)
					locations.add((Location) child);
				else if (child instanceof NodeElement && ((NodeElement) child).parent == this)
					((NodeElement) child).collectLocations(locations);
			}
	}

	@Override
	public String toString() {
		return prefix == null ? localName : prefix + ":" + localName;
	}
}
