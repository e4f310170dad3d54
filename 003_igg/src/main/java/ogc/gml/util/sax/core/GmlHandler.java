package ogc.gml.util.sax.core;

import solbelor.portrayal.j3d.Portrayal;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import ogc.gml.Attribute;
import ogc.gml.Data;
import ogc.gml.Document;
import ogc.gml.Gml;
import ogc.gml.GmlCurve;
import ogc.gml.GmlFeature;
import ogc.gml.GmlGeometry;
import ogc.gml.GmlMultiPoint;
import ogc.gml.GmlPoint;
import ogc.gml.GmlProperty;
import ogc.gml.GmlRing;
import ogc.gml.GmlSurface;
import ogc.gml.GmlSurfacePatch;
import ogc.gml.Location;
import ogc.gml.NodeElement;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds the elements of a Document from the SAX events of a GML file.
 * <p>
 * An element is classified once its first child starts, or at its end if it has none. Coordinate
 * elements of a geometry become Locations, everything below data is data, and other names take
 * their kind from the model. Names the model does not know are classified by their place, after
 * GML's alternation of objects and properties: the root is a feature; below an object, an element
 * with children or an xlink:href is a property and any other is data; below a property, an element
 * with text only is data, one whose first child holds coordinates is a geometry and any other is a
 * feature. When learning, the model takes these names with the kind found.
 */
public class GmlHandler extends DefaultHandler {

	private static final List<String> COORDINATES = Arrays.asList("pos", "posList", "coordinates");
	private static final String XLINK = "http://www.w3.org/1999/xlink";

	private Document document;
	private GmlModel model;
	private Map<String, Portrayal> appearance;
	private boolean learn;
	private Locator locator;
	private Frame current;
	/** the first srsName of the document, for geometries that name none */
	private String srsName;

	/** an element being read */
	private static class Frame {
		Frame parent;
		String namespace;
		String prefix;
		String localName;
		Attributes attributes;
		StringBuilder text = new StringBuilder();
		int line;
		int column;
		boolean decided;
		NodeElement node;
	}

	/**
	 * @param appearance
	 *            portrayals given to the GML objects by local name, or null
	 */
	public GmlHandler(Document document, GmlModel model, Map<String, Portrayal> appearance, boolean learn) {
		this.document = document;
		this.model = model;
		this.appearance = appearance;
		this.learn = learn;
	}

	public void parse(InputStream in) throws SAXException, IOException {
		parse(in, this);
	}

	/**
	 * Parses with namespaces.
	 */
	public static void parse(InputStream in, DefaultHandler handler) throws SAXException, IOException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		try {
			factory.newSAXParser().parse(in, handler);
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
	}

	@Override
	public void setDocumentLocator(Locator locator) {
		this.locator = locator;
	}

	@Override
	public void startPrefixMapping(String prefix, String uri) {
		document.addNamespace(prefix, uri);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if (current != null && !current.decided)
			decide(current, localName);
		Frame frame = new Frame();
		frame.parent = current;
		frame.namespace = uri;
		frame.prefix = qName.indexOf(':') > 0 ? qName.substring(0, qName.indexOf(':')) : null;
		frame.localName = localName;
		frame.attributes = new AttributesImpl(attributes);
		if (locator != null) {
			frame.line = locator.getLineNumber();
			frame.column = locator.getColumnNumber();
		}
		if (srsName == null)
			srsName = attributes.getValue("srsName");
		current = frame;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (current != null)
			current.text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		Frame frame = current;
		current = frame.parent;
		if (!frame.decided)
			decide(frame, null);
		String text = frame.text.toString().trim();
		if (frame.node instanceof Data && ((Data) frame.node).isDataLeaf() && text.length() > 0)
			((Data) frame.node).setValue(text);
	}

	/**
	 * Creates the element of the frame and adds it to its parent.
	 * 
	 * @param firstChild
	 *            the local name of the frame's first child element, null if it has none
	 */
	private void decide(Frame frame, String firstChild) throws SAXException {
		frame.decided = true;
		NodeElement parent = frame.parent == null ? null : frame.parent.node;
		String name = frame.localName;
		if (firstChild == null && parent instanceof GmlGeometry && COORDINATES.contains(name)) {
			addLocation(frame, (GmlGeometry) parent);
			return;
		}
		String kind = model.getKind(name);
		if (kind == null) {
			if (parent instanceof Data)
				kind = GmlModel.DATA;
			else if (parent == null)
				kind = GmlModel.FEATURE;
			else if (parent instanceof GmlProperty)
				kind = firstChild == null && frame.text.toString().trim().length() > 0 ? GmlModel.DATA : COORDINATES.contains(firstChild) ? GmlModel.GEOMETRY : GmlModel.FEATURE;
			else
				kind = firstChild == null && frame.attributes.getValue(XLINK, "href") == null ? GmlModel.DATA : GmlModel.PROPERTY;
			if (learn)
				model.learn(name, kind);
		}
		if (parent instanceof Data)
			kind = GmlModel.DATA;

		NodeElement node;
		if (kind.equals(GmlModel.FEATURE))
			node = new GmlFeature(frame.namespace, name);
		else if (kind.equals(GmlModel.PROPERTY))
			node = new GmlProperty(frame.prefix, frame.namespace, name);
		else if (kind.equals(GmlModel.GEOMETRY))
			node = createGeometry(frame.prefix, frame.namespace, name);
		else
			node = new Data(name);
		for (int i = 0; i < frame.attributes.getLength(); i++)
			node.addAttribute(new Attribute(frame.attributes.getURI(i), frame.attributes.getLocalName(i), frame.attributes.getValue(i)));
		if (node instanceof Gml) {
			Gml gml = (Gml) node;
			gml.setXMLPosition(frame.line, frame.column);
			if (gml.getGmlID() != null)
				document.registerElement(gml);
			if (appearance != null)
				gml.setPortrayal(appearance.get(name));
		}
		if (parent == null)
			document.setRoot(node);
		else
			parent.addChild(node);
		frame.node = node;
	}

	private static GmlGeometry createGeometry(String prefix, String namespace, String name) {
		if (name.equals("Point"))
			return new GmlPoint(prefix, namespace, name);
		if (name.equals("MultiPoint"))
			return new GmlMultiPoint(prefix, namespace, name);
		if (name.equals("LineString") || name.equals("Curve") || name.equals("LineStringSegment"))
			return new GmlCurve(prefix, namespace, name);
		if (name.equals("LinearRing") || name.equals("Ring"))
			return new GmlRing(prefix, namespace, name);
		if (name.equals("Polygon") || name.equals("Surface") || name.equals("TriangulatedSurface") || name.equals("Tin") || name.equals("PolyhedralSurface"))
			return new GmlSurface(prefix, namespace, name);
		if (name.equals("PolygonPatch") || name.equals("Triangle") || name.equals("Rectangle"))
			return new GmlSurfacePatch(prefix, namespace, name);
		return new GmlGeometry(prefix, namespace, name);
	}

	/**
	 * Reads gml:pos and gml:posList (dimension from srsDimension, otherwise the values of a pos or
	 * 3 for a posList whose count allows it, else 2) and gml:coordinates (with its decimal, cs and
	 * ts). The first point read becomes the document origin if it has none.
	 */
	private void addLocation(Frame frame, GmlGeometry geometry) throws SAXException {
		String text = frame.text.toString().trim();
		if (text.length() == 0)
			return;
		String[] values;
		int dimension;
		try {
			if (frame.localName.equals("coordinates")) {
				String decimal = value(frame, "decimal", ".", false);
				String cs = value(frame, "cs", ",", false);
				String ts = value(frame, "ts", " ", false);
				text = text.replaceAll("\\s*" + Pattern.quote(cs) + "\\s*", Matcher.quoteReplacement(cs));
				String[] tuples = text.split(ts.trim().length() == 0 ? "\\s+" : Pattern.quote(ts));
				dimension = tuples[0].split(Pattern.quote(cs)).length;
				ArrayList<String> list = new ArrayList<String>();
				for (String tuple : tuples)
					for (String value : tuple.split(Pattern.quote(cs)))
						list.add(value.trim().replace(decimal, "."));
				values = list.toArray(new String[list.size()]);
			} else {
				values = text.split("\\s+");
				String srsDimension = value(frame, "srsDimension", null, true);
				if (srsDimension != null)
					dimension = Integer.parseInt(srsDimension.trim());
				else if (frame.localName.equals("pos"))
					dimension = values.length;
				else
					dimension = values.length % 3 == 0 ? 3 : 2;
			}
			double[] coordinates = new double[values.length];
			for (int i = 0; i < values.length; i++)
				coordinates[i] = Double.parseDouble(values[i]);
			if (Location.unifier != null) {
				try {
					coordinates = Location.unifier.getUnifiedCoordinates(value(frame, "srsName", srsName, true), coordinates);
					// the unified points have the dimension of the unifier's target
					dimension = coordinates.length * dimension / values.length;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			Location location = new Location(geometry, coordinates, (byte) dimension);
			geometry.addChild(location);
			if (document.getOrigin() == null && coordinates.length >= dimension)
				document.setOrigin(location.getPoints3d()[0]);
		} catch (NumberFormatException e) {
			throw new SAXParseException("coordinates not readable: " + e.getMessage(), locator, e);
		}
	}

	/**
	 * @return the attribute of the frame or, if inherited, of its nearest ancestor that has it;
	 *         otherwise the fallback
	 */
	private static String value(Frame frame, String attribute, String fallback, boolean inherited) {
		for (Frame f = frame; f != null; f = inherited ? f.parent : null)
			if (f.attributes.getValue(attribute) != null)
				return f.attributes.getValue(attribute);
		return fallback;
	}
}
