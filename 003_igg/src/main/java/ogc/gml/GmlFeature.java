package ogc.gml;

import solbelor.portrayal.j3d.GmlShape3d;
import solbelor.portrayal.j3d.Portrayal;

import java.util.Iterator;

/**
 * A GML feature: an object of the application, described by its properties and data.
 */
public class GmlFeature extends Gml {

	public GmlFeature(String localName) {
		this(null, localName);
	}

	public GmlFeature(String namespace, String localName) {
		super(null, namespace, localName);
	}

	/**
	 * Replaces the portrayal the feature is shown with, also on the shapes already built for the
	 * geometries within it.
	 */
	public void forceAppearance(Portrayal portrayal) {
		setPortrayal(portrayal);
		forceAppearance(this, portrayal);
	}

	private static void forceAppearance(NodeElement element, Portrayal portrayal) {
		for (Iterator<Element> children = element.getChildren(); children.hasNext();) {
			Element child = children.next();
			if (child instanceof GmlGeometry && ((GmlGeometry) child).getJ3DNode() instanceof GmlShape3d)
				((GmlShape3d) ((GmlGeometry) child).getJ3DNode()).setAppearance(portrayal);
			// linked objects are passed where they are defined
			if (child instanceof NodeElement && ((NodeElement) child).getParentElement() == element)
				forceAppearance((NodeElement) child, portrayal);
		}
	}
}
