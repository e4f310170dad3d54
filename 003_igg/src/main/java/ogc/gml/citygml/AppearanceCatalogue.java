package ogc.gml.citygml;

import java.net.URI;

import ogc.gml.Document;

/**
 * The CityGML appearances of one scene: its themes and the surface data that target the
 * document's geometries.
 */
public class AppearanceCatalogue {

	/**
	 * Collects the appearance elements of the document.
	 */
	public void processDocument(Document gml) {
	}

	/**
	 * @return the surface data that target the geometry with the key URI, or <code>null</code>
	 *         if none does
	 */
	public Object getReferingSurfaceDatas(URI keyURI) {
		return null;
	}

	/**
	 * Applies the first theme to the shapes that its surface data target.
	 */
	public void activateFirstTheme() {
	}
}
