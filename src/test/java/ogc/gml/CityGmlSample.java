/*
 * Shared fixture for the GML tests: the CityGML text plus two static helpers that other tests
 * import statically. write puts any text into a file and hands the file back, so a test can create
 * and fill a temporary file in one expression. below steps two levels down a parsed tree, from an
 * element to a named property and on to that property's first child.
 */
package ogc.gml;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Test helper writing a CityGML 1.0 file: a building B1 with a lod1 solid of two polygons and lod2
 * boundary surfaces; the wall's polygon P1 has an interior ring and the roof links to it. The
 * first coordinate read is (3500000, 5400000, 100).
 */
public class CityGmlSample {

	/**
	 * Positions appear in three forms: posList, single pos and comma-separated coordinates. Only
	 * the first posList carries srsDimension, and the envelope spans 0 to 1 while the building
	 * lies far off it. The roof holds no geometry of its own, only an xlink:href to #P1. The lod1
	 * solid's second polygon is a triangle closed by repeating its first position.
	 */
	public static final String CITYGML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<core:CityModel xmlns:core=\"http://www.opengis.net/citygml/1.0\" xmlns:bldg=\"http://www.opengis.net/citygml/building/1.0\""
			+ " xmlns:gen=\"http://www.opengis.net/citygml/generics/1.0\" xmlns:gml=\"http://www.opengis.net/gml\" xmlns:xlink=\"http://www.w3.org/1999/xlink\">\n"
			+ "<gml:boundedBy><gml:Envelope srsName=\"EPSG:31467\"><gml:lowerCorner>0 0 0</gml:lowerCorner><gml:upperCorner>1 1 1</gml:upperCorner></gml:Envelope></gml:boundedBy>\n"
			+ "<core:cityObjectMember><bldg:Building gml:id=\"B1\">\n"
			+ "<gen:stringAttribute name=\"owner\"><gen:value>Smith</gen:value></gen:stringAttribute>\n"
			+ "<bldg:measuredHeight uom=\"m\">10.5</bldg:measuredHeight>\n"
			+ "<bldg:lod1Solid><gml:Solid><gml:exterior><gml:CompositeSurface>\n"
			+ "<gml:surfaceMember><gml:Polygon><gml:exterior><gml:LinearRing><gml:posList srsDimension=\"3\">"
			+ "3500000 5400000 100 3500010 5400000 100 3500010 5400010 100 3500000 5400010 100 3500000 5400000 100</gml:posList></gml:LinearRing></gml:exterior></gml:Polygon></gml:surfaceMember>\n"
			+ "<gml:surfaceMember><gml:Polygon><gml:exterior><gml:LinearRing><gml:posList>"
			+ "3500000 5400000 110 3500010 5400000 110 3500010 5400010 110 3500000 5400000 110</gml:posList></gml:LinearRing></gml:exterior></gml:Polygon></gml:surfaceMember>\n"
			+ "</gml:CompositeSurface></gml:exterior></gml:Solid></bldg:lod1Solid>\n"
			+ "<bldg:boundedBy><bldg:WallSurface gml:id=\"W1\"><bldg:lod2MultiSurface><gml:MultiSurface><gml:surfaceMember>\n"
			+ "<gml:Polygon gml:id=\"P1\"><gml:exterior><gml:LinearRing><gml:pos>3500000 5400000 100</gml:pos><gml:pos>3500010 5400000 100</gml:pos>"
			+ "<gml:pos>3500010 5400000 110</gml:pos><gml:pos>3500000 5400000 110</gml:pos><gml:pos>3500000 5400000 100</gml:pos></gml:LinearRing></gml:exterior>\n"
			+ "<gml:interior><gml:LinearRing><gml:coordinates>3500002,5400000,102 3500004,5400000,102 3500004,5400000,104 3500002,5400000,102</gml:coordinates></gml:LinearRing></gml:interior></gml:Polygon>\n"
			+ "</gml:surfaceMember></gml:MultiSurface></bldg:lod2MultiSurface></bldg:WallSurface></bldg:boundedBy>\n"
			+ "<bldg:boundedBy><bldg:RoofSurface gml:id=\"R1\"><bldg:lod2MultiSurface><gml:MultiSurface><gml:surfaceMember xlink:href=\"#P1\"/>"
			+ "</gml:MultiSurface></bldg:lod2MultiSurface></bldg:RoofSurface></bldg:boundedBy>\n"
			+ "</bldg:Building></core:cityObjectMember>\n"
			+ "</core:CityModel>\n";

	public static File write(File file, String content) throws IOException {
		// UTF-8 matches the encoding named in the sample's XML declaration; an existing file is
		// overwritten.
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		// Returning the file lets callers nest this call inside the argument of another.
		return file;
	}

	/**
	 * @return the first child of the element's first child with this local name
	 */
	public static Element below(NodeElement element, String property) {
		// Casts both the property and its first child to NodeElement and takes the first item of
		// its children's iterator.
		return ((NodeElement) element.getFirstChild(property)).getChildren().next();
	}
}
