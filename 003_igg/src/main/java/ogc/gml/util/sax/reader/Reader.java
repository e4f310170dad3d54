package ogc.gml.util.sax.reader;

import solbelor.SolbelorViewer;

import java.io.IOException;

import javax.vecmath.Point3d;

import ogc.gml.Document;

import org.xml.sax.SAXException;

/**
 * Reads one GML document for the viewer.
 */
public abstract class Reader {

	/**
	 * @param origin
	 *            the origin of the viewer; if null, the first coordinate read becomes the
	 *            document's origin
	 * @param registry
	 *            the viewer's registry; the documents keep their own registry of elements
	 */
	public abstract Document parse(Point3d origin, Object registry, SolbelorViewer viewer) throws SAXException, IOException;
}
