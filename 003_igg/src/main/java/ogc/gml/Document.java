package ogc.gml;

import solbelor.SolbelorViewer;

import java.awt.Component;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;

import javax.vecmath.Point3d;

/**
 * A GML document: its root element, namespaces, source and the origin its coordinates are shown
 * relative to.
 */
public class Document {

	/** the namespace of GML 2 and 3.1; GML 3.2 extends it by "/3.2" */
	public static final String GML = "http://www.opengis.net/gml";

	private HashMap<String, String> namespaces = new HashMap<String, String>();
	private HashMap<String, Gml> elements = new HashMap<String, Gml>();
	private Element root;
	private URI baseURI;
	private Point3d origin;
	private Component owner;
	private SolbelorViewer viewer;

	public Document() {
	}

	public void addNamespace(String prefix, String namespace) {
		namespaces.put(prefix, namespace);
	}

	/**
	 * @return the namespace URI bound to the prefix, or null
	 */
	public String getNamespace(String prefix) {
		return namespaces.get(prefix);
	}

	public Element getRoot() {
		return root;
	}

	public void setRoot(Element root) {
		this.root = root;
		if (root instanceof NodeElement)
			((NodeElement) root).setDocument(this);
	}

	public URI getBaseURI() {
		return baseURI;
	}

	public void setBaseURI(String baseURI) {
		this.baseURI = URI.create(baseURI);
	}

	/**
	 * @return the base URI up to and including its last '/'
	 */
	public URI getDirectoryURI() throws URISyntaxException {
		String path = baseURI.getPath();
		return new URI(baseURI.getScheme(), baseURI.getAuthority(), path.substring(0, path.lastIndexOf('/') + 1), null, null);
	}

	/**
	 * @return the last part of the base URI's path, or null without base URI
	 */
	public String getFilename() {
		if (baseURI == null || baseURI.getPath() == null)
			return null;
		String path = baseURI.getPath();
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * @return the viewer's origin once the viewer has one, otherwise the origin set here (the
	 *         first coordinate read, unless given)
	 */
	public Point3d getOrigin() {
		if (viewer != null && viewer.getOrigin() != null)
			return viewer.getOrigin();
		return origin;
	}

	/**
	 * Sets the origin; while the viewer has none, it becomes the viewer's, so that documents read
	 * meanwhile are shown relative to it too.
	 */
	public void setOrigin(Point3d origin) {
		this.origin = origin;
		if (viewer != null && viewer.getOrigin() == null)
			viewer.setOrigin(origin);
	}

	public Component getOwner() {
		return owner;
	}

	public void setOwner(Component owner) {
		this.owner = owner;
	}

	public void setViewer(SolbelorViewer viewer) {
		this.viewer = viewer;
	}

	/**
	 * Registers the object under its gml:id or, without one, under the key its key URI gives it.
	 */
	public void registerElement(Gml gml) {
		elements.put(gml.getKeyURI().getFragment(), gml);
	}

	/**
	 * @return the object registered under the id, or null
	 */
	public Gml getElement(String id) {
		return elements.get(id);
	}
}
