package ogc.gml;

import java.util.ArrayList;
import java.util.Iterator;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

/**
 * A GML surface: a Polygon with its rings, or a Surface made of patches.
 */
public class GmlSurface extends GmlGeometry {

	public GmlSurface(String prefix, String namespace, String localName) {
		super(prefix, namespace, localName);
	}

	/**
	 * The polygons of the surface: the rings of this surface form one polygon, and every patch
	 * forms one more. Each polygon lists its exterior ring first, then its interior rings; points
	 * are relative to the document origin and rings are not closed by a repeated point.
	 * 
	 * @return the polygons, or null if the surface holds no ring
	 */
	public ArrayList<ArrayList<Point3f[]>> getGeometry() {
		ArrayList<Location> locations = new ArrayList<Location>();
		collectLocations(locations);
		if (locations.isEmpty())
			return null;
		Point3d origin = getOrigin(locations.get(0));
		ArrayList<ArrayList<Point3f[]>> polygons = new ArrayList<ArrayList<Point3f[]>>();
		addPolygon(this, origin, polygons);
		for (Iterator<Element> properties = getChildren(); properties.hasNext();) {
			Element property = properties.next();
			if (property instanceof GmlProperty && !((GmlProperty) property).isLink())
				for (Iterator<Element> patches = ((GmlProperty) property).getChildren(); patches.hasNext();) {
					Element patch = patches.next();
					if (patch instanceof GmlSurfacePatch)
						addPolygon((GmlSurfacePatch) patch, origin, polygons);
				}
		}
		return polygons.isEmpty() ? null : polygons;
	}

	/**
	 * Adds the rings held by the properties of the element as one polygon, if there are any.
	 */
	private static void addPolygon(NodeElement element, Point3d origin, ArrayList<ArrayList<Point3f[]>> polygons) {
		ArrayList<Point3f[]> rings = new ArrayList<Point3f[]>();
		for (Iterator<Element> properties = element.getChildren(); properties.hasNext();) {
			Element property = properties.next();
			if (property instanceof GmlProperty && !((GmlProperty) property).isLink())
				for (Iterator<Element> children = ((GmlProperty) property).getChildren(); children.hasNext();) {
					Element ring = children.next();
					if (ring instanceof GmlRing)
						rings.add(((GmlRing) ring).getRing(origin));
				}
		}
		if (!rings.isEmpty())
			polygons.add(rings);
	}
}
