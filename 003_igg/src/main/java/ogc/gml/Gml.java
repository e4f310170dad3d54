package ogc.gml;

import solbelor.portrayal.j3d.Portrayal;

import java.net.URI;
import java.util.ArrayList;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

/**
 * A GML object: a feature or a geometry.
 */
public abstract class Gml extends NodeElement {

	private Portrayal portrayal;
	private boolean linked;
	private int line = -1;
	private int column = -1;
	private float[] bcube;

	public Gml(String prefix, String namespace, String localName) {
		super(prefix, namespace, localName);
	}

	/**
	 * @return the value of the gml:id attribute, or null
	 */
	public String getGmlID() {
		for (Object o : getAttributes()) {
			Attribute attribute = (Attribute) o;
			if (attribute.getLocalName().equals("id") && attribute.getNamespace() != null && attribute.getNamespace().startsWith(Document.GML))
				return attribute.getValue();
		}
		return null;
	}

	/**
	 * @return base URI of the document, '#' and the gml:id; objects without gml:id get a key made
	 *         from their identity
	 */
	public URI getKeyURI() {
		String id = getGmlID();
		if (id == null)
			id = "_" + Integer.toHexString(System.identityHashCode(this));
		Document document = getDocument();
		String base = document == null || document.getBaseURI() == null ? "" : document.getBaseURI().toString();
		return URI.create(base + "#" + id);
	}

	/**
	 * @return true if this object has been linked into a property by an xlink
	 */
	public boolean isLinked() {
		return linked;
	}

	void setLinked(boolean linked) {
		this.linked = linked;
	}

	public Portrayal getPortrayal() {
		return portrayal;
	}

	public void setPortrayal(Portrayal portrayal) {
		this.portrayal = portrayal;
	}

	public int getXMLLine() {
		return line;
	}

	public int getXMLColumn() {
		return column;
	}

	/**
	 * Sets where the object starts in its source file.
	 */
	public void setXMLPosition(int line, int column) {
		this.line = line;
		this.column = column;
	}

	/**
	 * The bounding cube {minx, miny, minz, maxx, maxy, maxz} of all coordinates of this object,
	 * relative to the document origin. Without an origin the first coordinate becomes it.
	 * 
	 * @return the cube, or null if the object holds no coordinates
	 */
	public float[] getBCube() {
		if (bcube == null) {
			ArrayList<Location> locations = new ArrayList<Location>();
			collectLocations(locations);
			Point3d origin = null;
			for (Location location : locations) {
				if (origin == null)
					origin = getOrigin(location);
				for (Point3f p : location.getPoints3f(origin)) {
					if (bcube == null)
						bcube = new float[] { p.x, p.y, p.z, p.x, p.y, p.z };
					bcube[0] = Math.min(bcube[0], p.x);
					bcube[1] = Math.min(bcube[1], p.y);
					bcube[2] = Math.min(bcube[2], p.z);
					bcube[3] = Math.max(bcube[3], p.x);
					bcube[4] = Math.max(bcube[4], p.y);
					bcube[5] = Math.max(bcube[5], p.z);
				}
			}
		}
		return bcube;
	}

	/**
	 * @return the origin of the document; if it has none yet, the first point of the location
	 *         becomes it. Null for objects outside a document.
	 */
	Point3d getOrigin(Location first) {
		Document document = getDocument();
		if (document == null)
			return null;
		if (document.getOrigin() == null) {
			Point3d[] points = first.getPoints3d();
			if (points.length > 0)
				document.setOrigin(points[0]);
		}
		return document.getOrigin();
	}
}
