package ogc.gml;

import java.util.Iterator;

/**
 * A GML property: holds the objects of its parent object, or links to one by xlink:href.
 */
public class GmlProperty extends NodeElement {

	public GmlProperty(String namespace, String localName) {
		this(null, namespace, localName);
	}

	public GmlProperty(String prefix, String namespace, String localName) {
		super(prefix, namespace, localName);
	}

	public boolean isLink() {
		return getLink() != null;
	}

	/**
	 * @return the xlink:href of this property, or null
	 */
	public String getLink() {
		return getAttributeValue("href");
	}

	/**
	 * Makes the object the link points to ("#id" in this document) a child of this property. The
	 * object keeps its own parent and is marked as linked. Links that do not resolve are left as
	 * they are.
	 */
	public void realizeLink() {
		String link = getLink();
		Document document = getDocument();
		if (link == null || document == null || !link.contains("#"))
			return;
		Gml target = document.getElement(link.substring(link.lastIndexOf('#') + 1));
		if (target == null)
			return;
		for (Iterator<Element> children = getChildren(); children.hasNext();)
			if (children.next() == target)
				return;
		appendChild(target);
		target.setLinked(true);
	}
}
