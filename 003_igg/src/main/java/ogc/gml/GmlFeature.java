package ogc.gml;

import solbelor.portrayal.j3d.Portrayal;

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
	 * Replaces the portrayal the feature is shown with.
	 */
	public void forceAppearance(Portrayal portrayal) {
		setPortrayal(portrayal);
	}
}
