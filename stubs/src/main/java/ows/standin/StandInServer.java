/*
 * Stand-in for an OGC web-service server: a small WFS (1.0.0, 1.1.0), WCS (1.0.0) and CQS on
 * 127.0.0.1 that answers what the program's web-service client sends. Its answers are computed
 * from a GML feature file and an ESRI ASCII grid; errors come as OGC exception reports.
 */
package ows.standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageOutputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import java.awt.image.BufferedImage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Paths: /wfs, /wcs and /cqs (its GetCapabilities, and any other request answered as a WFS
 * GetFeature). KVP keys are matched in any case;
 * a POST body is XML whatever its content type and is dispatched on its root's local name; in a
 * SOAP 1.2 envelope, the answer comes in one too. Sent through it as an HTTP proxy, GETs for
 * http://schemas.opengis.net/... get the OGC filter schemas from the class path; requests for
 * any other host are answered as by /wfs.
 */
public class StandInServer implements HttpHandler {
	static final String WFS = "http://www.opengis.net/wfs", WCS = "http://www.opengis.net/wcs",
			GML = "http://www.opengis.net/gml", OGC = "http://www.opengis.net/ogc",
			OWS = "http://www.opengis.net/ows", XLINK = "http://www.w3.org/1999/xlink",
			XMLNS = "http://www.w3.org/2000/xmlns/", SOAP = "http://www.w3.org/2003/05/soap-envelope", SRS = "EPSG:31466";

	private Document data;
	private List<Element> features = new ArrayList<Element>();
	private String coverage;
	private int ncols, nrows;
	private double xll, yll, cell, nodata, min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
	private double[] grid;
	private HttpServer server;

	public StandInServer(File gml, File ascGrid) throws Exception {
		data = parse(Files.readAllBytes(gml.toPath()));
		for (Element member : elements(data.getDocumentElement()))
			features.addAll(elements(member));
		coverage = ascGrid.getName().replaceFirst("\\.[^.]*$", "");
		String[] t = new String(Files.readAllBytes(ascGrid.toPath()), StandardCharsets.US_ASCII).trim().split("\\s+");
		Map<String, Double> head = new HashMap<String, Double>();
		int i = 0;
		for (; Character.isLetter(t[i].charAt(0)); i += 2)
			head.put(t[i].toLowerCase(), Double.valueOf(t[i + 1]));
		ncols = head.get("ncols").intValue();
		nrows = head.get("nrows").intValue();
		cell = head.get("cellsize");
		xll = head.containsKey("xllcorner") ? head.get("xllcorner") : head.get("xllcenter") - cell / 2;
		yll = head.containsKey("yllcorner") ? head.get("yllcorner") : head.get("yllcenter") - cell / 2;
		nodata = head.containsKey("nodata_value") ? head.get("nodata_value") : -9999;
		grid = new double[ncols * nrows];
		for (int k = 0; k < grid.length; k++) {
			grid[k] = Double.parseDouble(t[i + k]);
			if (grid[k] != nodata) {
				min = Math.min(min, grid[k]);
				max = Math.max(max, grid[k]);
			}
		}
	}

	/**
	 * Serves on 127.0.0.1 at the port (0: any free one) and returns the port.
	 */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * Arguments: [port [features.gml grid.asc]]; by default 8089 and the samples beside this file.
	 */
	public static void main(String[] args) throws Exception {
		String dir = "stubs/src/main/java/ows/standin/";
		StandInServer s = new StandInServer(new File(args.length > 2 ? args[1] : dir + "buildings.gml"),
				new File(args.length > 2 ? args[2] : dir + "dem.asc"));
		System.out.println("OGC stand-in on http://127.0.0.1:" + s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8089) + "/{wfs,wcs,cqs}");
	}

	public void handle(HttpExchange ex) throws IOException {
		String type = "text/xml";
		byte[] body;
		boolean soap = false;
		try {
			URI uri = ex.getRequestURI();
			if ("schemas.opengis.net".equals(uri.getHost())) {
				InputStream in = getClass().getClassLoader().getResourceAsStream(uri.getPath().substring(1));
				if (in == null) {
					ex.sendResponseHeaders(404, -1);
					return;
				}
				send(ex, type, in.readAllBytes());
				return;
			}
			Map<String, String> kvp = new HashMap<String, String>();
			if (uri.getRawQuery() != null)
				for (String pair : uri.getRawQuery().split("&")) {
					int eq = pair.indexOf('=');
					if (eq > 0)
						kvp.put(pair.substring(0, eq).toUpperCase(), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			Element request = null;
			if (ex.getRequestMethod().equals("POST")) {
				try {
					request = parse(ex.getRequestBody().readAllBytes()).getDocumentElement();
				} catch (Exception e) {
					throw new OwsException("MissingParameterValue", "no XML request body: " + e.getMessage());
				}
			}
			soap = request != null && SOAP.equals(request.getNamespaceURI());
			if (soap)
				request = elements(child(request, "Body")).get(0);
			String op = request != null ? request.getLocalName() : kvp.get("REQUEST");
			String path = uri.getHost() != null ? "/wfs" : uri.getPath(), url = "http://127.0.0.1:" + ex.getLocalAddress().getPort() + path;
			if (path.endsWith("/cqs") && "GetCapabilities".equalsIgnoreCase(op))
				body = cqsCapabilities();
			else if (path.endsWith("/cqs"))
				body = getFeature(kvp, request);
			else if (path.endsWith("/wcs") && "GetCapabilities".equalsIgnoreCase(op))
				body = wcsCapabilities(url);
			else if (path.endsWith("/wcs") && "DescribeCoverage".equalsIgnoreCase(op))
				body = describeCoverage(request != null ? text(child(request, "Coverage")) : kvp.get("COVERAGE"));
			else if (path.endsWith("/wcs") && "GetCoverage".equalsIgnoreCase(op)) {
				body = getCoverage(kvp, request);
				type = "image/tiff";
			} else if (path.endsWith("/wfs") && "GetCapabilities".equalsIgnoreCase(op))
				body = wfsCapabilities(url, request != null ? request.getAttribute("version") : kvp.get("VERSION"));
			else if (path.endsWith("/wfs") && "DescribeFeatureType".equalsIgnoreCase(op))
				body = describeFeatureType(request != null ? text(child(request, "TypeName")) : kvp.get("TYPENAME"));
			else if (path.endsWith("/wfs") && "GetFeature".equalsIgnoreCase(op))
				body = getFeature(kvp, request);
			else if (path.endsWith("/wfs") && "Transaction".equalsIgnoreCase(op) && request != null)
				body = transaction(request);
			else
				throw new OwsException("OperationNotSupported", "unknown request " + op + " at " + path);
		} catch (OwsException e) {
			// Every error goes out as an OWS ExceptionReport with HTTP status 200. This holds for
			// WFS 1.0.0 and WCS 1.0.0 too, whose specifications use a ServiceExceptionReport.
			body = ("<ExceptionReport xmlns=\"" + OWS + "\" version=\"1.0.0\"><Exception exceptionCode=\"" + e.code
					+ "\"><ExceptionText>" + e.getMessage().replace("&", "&amp;").replace("<", "&lt;")
					+ "</ExceptionText></Exception></ExceptionReport>").getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
			return;
		}
		if (soap) {
			body = utf8("<env:Envelope xmlns:env=\"" + SOAP + "\"><env:Body>" + new String(body, StandardCharsets.UTF_8).replaceFirst("^<\\?xml.*?\\?>", "")
					+ "</env:Body></env:Envelope>");
			type = "application/soap+xml";
		}
		send(ex, type, body);
	}

	private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	/* ---------------------------------------------------------------- WFS */

	private byte[] wfsCapabilities(String url, String version) {
		String ops = "";
		StringBuilder types = new StringBuilder();
		for (String name : typeNames()) {
			double[] e = wgs84(envelope(features(name)));
			// Any version but 1.0.0, including none, gets the 1.1.0 document; no other version is
			// negotiated.
			types.append("1.0.0".equals(version)
					? "<FeatureType><Name>" + name + "</Name><SRS>" + SRS + "</SRS><LatLongBoundingBox minx=\"" + e[0]
							+ "\" miny=\"" + e[1] + "\" maxx=\"" + e[2] + "\" maxy=\"" + e[3] + "\"/></FeatureType>"
					: "<FeatureType><Name>" + name + "</Name><DefaultSRS>" + SRS + "</DefaultSRS><ows:WGS84BoundingBox><ows:LowerCorner>"
							+ e[0] + " " + e[1] + "</ows:LowerCorner><ows:UpperCorner>" + e[2] + " " + e[3]
							+ "</ows:UpperCorner></ows:WGS84BoundingBox></FeatureType>");
		}
		String ns = " xmlns=\"" + WFS + "\" xmlns:ogc=\"" + OGC + "\" xmlns:gml=\"" + GML + "\" xmlns:ows=\"" + OWS
				+ "\" xmlns:xlink=\"" + XLINK + "\"" + namespaces();
		for (String op : new String[] { "GetCapabilities", "DescribeFeatureType", "GetFeature", "Transaction" })
			ops += "1.0.0".equals(version)
					? "<" + op + "><DCPType><HTTP><Get onlineResource=\"" + url + "\"/></HTTP></DCPType><DCPType><HTTP><Post onlineResource=\""
							+ url + "\"/></HTTP></DCPType></" + op + ">"
					: "<ows:Operation name=\"" + op + "\"><ows:DCP><ows:HTTP><ows:Get xlink:href=\"" + url
							+ "\"/><ows:Post xlink:href=\"" + url + "\"/></ows:HTTP></ows:DCP></ows:Operation>";
		if ("1.0.0".equals(version))
			return utf8("<WFS_Capabilities version=\"1.0.0\"" + ns + "><Service><Name>WFS</Name><Title>OGC stand-in</Title><OnlineResource>"
					+ url + "</OnlineResource></Service><Capability><Request>" + ops + "</Request></Capability><FeatureTypeList>" + types
					+ "</FeatureTypeList><ogc:Filter_Capabilities><ogc:Spatial_Capabilities><ogc:Spatial_Operators><ogc:BBOX/></ogc:Spatial_Operators>"
					+ "</ogc:Spatial_Capabilities><ogc:Scalar_Capabilities><ogc:Logical_Operators/><ogc:Comparison_Operators><ogc:Simple_Comparisons/>"
					+ "<ogc:Like/><ogc:Between/><ogc:NullCheck/></ogc:Comparison_Operators><ogc:Arithmetic_Operators><ogc:Simple_Arithmetic/>"
					+ "</ogc:Arithmetic_Operators></ogc:Scalar_Capabilities></ogc:Filter_Capabilities></WFS_Capabilities>");
		String comparisons = "";
		for (String c : new String[] { "LessThan", "GreaterThan", "LessThanEqualTo", "GreaterThanEqualTo", "EqualTo", "NotEqualTo", "Like", "Between", "NullCheck" })
			comparisons += "<ogc:ComparisonOperator>" + c + "</ogc:ComparisonOperator>";
		return utf8("<WFS_Capabilities version=\"1.1.0\"" + ns + "><ows:ServiceIdentification><ows:Title>OGC stand-in</ows:Title>"
				+ "<ows:ServiceType>WFS</ows:ServiceType><ows:ServiceTypeVersion>1.1.0</ows:ServiceTypeVersion></ows:ServiceIdentification>"
				+ "<ows:OperationsMetadata>" + ops + "</ows:OperationsMetadata><FeatureTypeList>" + types + "</FeatureTypeList>"
				+ "<ogc:Filter_Capabilities><ogc:Spatial_Capabilities><ogc:GeometryOperands><ogc:GeometryOperand>gml:Envelope</ogc:GeometryOperand>"
				+ "</ogc:GeometryOperands><ogc:SpatialOperators><ogc:SpatialOperator name=\"BBOX\"/></ogc:SpatialOperators></ogc:Spatial_Capabilities>"
				+ "<ogc:Scalar_Capabilities><ogc:LogicalOperators/><ogc:ComparisonOperators>" + comparisons
				+ "</ogc:ComparisonOperators><ogc:ArithmeticOperators><ogc:SimpleArithmetic/></ogc:ArithmeticOperators></ogc:Scalar_Capabilities>"
				+ "<ogc:Id_Capabilities><ogc:EID/></ogc:Id_Capabilities></ogc:Filter_Capabilities></WFS_Capabilities>");
	}

	/** CQS 1.0.0 capabilities: the feature types of the data, in no namespace */
	private byte[] cqsCapabilities() {
		StringBuilder types = new StringBuilder();
		for (String name : typeNames())
			types.append("<FeatureType><Name>" + name + "</Name></FeatureType>");
		return utf8("<CQS_Capabilities version=\"1.0.0\"" + namespaces() + "><Service><Name>CQS</Name><Title>OGC stand-in</Title></Service>"
				+ "<FeatureTypeList>" + types + "</FeatureTypeList></CQS_Capabilities>");
	}

	/**
	 * An XML schema of the named feature types (all when typeNames is null): each extends
	 * gml:AbstractFeatureType by its own properties, typed from the values in the data.
	 */
	private byte[] describeFeatureType(String typeNames) throws OwsException {
		Set<String> names = typeNames == null ? typeNames() : new LinkedHashSet<String>();
		if (typeNames != null)
			for (String name : typeNames.split(","))
				names.add(typeName(name));
		StringBuilder s = new StringBuilder();
		String target = null;
		for (String name : names) {
			// The schema is inferred from the data, not declared. A property with child elements
			// is a geometry, one numeric in every feature read so far is a double, and anything
			// else is a string, so the values 12 and then x give xsd:string.
			Map<String, String> properties = new java.util.LinkedHashMap<String, String>();
			for (Element f : features(name)) {
				target = f.getNamespaceURI();
				for (Element p : elements(f))
					if (target.equals(p.getNamespaceURI()))
						properties.put(p.getLocalName(), !elements(p).isEmpty() ? "gml:GeometryPropertyType"
								: p.getTextContent().trim().matches("-?[0-9.]+([eE][-+]?[0-9]+)?") && !"xsd:string".equals(properties.get(p.getLocalName()))
										? "xsd:double" : "xsd:string");
			}
			String local = name.substring(name.indexOf(':') + 1);
			s.append("<xsd:element name=\"" + local + "\" type=\"t:" + local + "Type\" substitutionGroup=\"gml:_Feature\"/><xsd:complexType name=\""
					+ local + "Type\"><xsd:complexContent><xsd:extension base=\"gml:AbstractFeatureType\"><xsd:sequence>");
			for (Map.Entry<String, String> p : properties.entrySet())
				s.append("<xsd:element name=\"" + p.getKey() + "\" type=\"" + p.getValue() + "\" minOccurs=\"0\"/>");
			s.append("</xsd:sequence></xsd:extension></xsd:complexContent></xsd:complexType>");
		}
		return utf8("<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:gml=\"" + GML + "\" xmlns:t=\"" + target
				+ "\" targetNamespace=\"" + target + "\" elementFormDefault=\"qualified\"><xsd:import namespace=\"" + GML
				+ "\" schemaLocation=\"http://schemas.opengis.net/gml/3.1.1/base/gml.xsd\"/>" + s + "</xsd:schema>");
	}

	/**
	 * KVP typeName, maxFeatures, BBOX, FILTER (in parentheses), resultType; POST wfs:Query@typeName
	 * with an ogc:Filter.
	 */
	private byte[] getFeature(Map<String, String> kvp, Element request) throws Exception {
		List<Element> hits = new ArrayList<Element>();
		// PROPERTYNAME, FEATUREID, SORTBY and OUTPUTFORMAT, and their XML forms, are not read.
		// Whole features come back in data order, whatever the request version.
		String max = kvp.get("MAXFEATURES"), resultType = kvp.get("RESULTTYPE");
		if (request != null) {
			max = request.hasAttribute("maxFeatures") ? request.getAttribute("maxFeatures") : null;
			resultType = request.getAttribute("resultType");
			for (Element query : elements(request))
				for (Element f : features(query.hasAttribute("typeName") ? typeName(query.getAttribute("typeName")) : null))
					if (child(query, "Filter") == null || matches(f, child(query, "Filter")))
						hits.add(f);
		} else {
			String[] names = kvp.containsKey("TYPENAME") ? kvp.get("TYPENAME").split(",") : new String[] { null };
			// FILTER is taken as one filter for all types; the WFS form with one parenthesised
			// filter per TYPENAME is not split.
			Element filter = kvp.containsKey("FILTER") ? parse(utf8(kvp.get("FILTER").trim().replaceAll("^\\(|\\)$", ""))).getDocumentElement() : null;
			// A BBOX is compared with the data's own coordinates. A CRS given as fifth value is
			// dropped by numbers() rather than used to transform the box.
			for (String name : names)
				for (Element f : features(name == null ? null : typeName(name)))
					if ((!kvp.containsKey("BBOX") || intersects(envelope(f), numbers(kvp.get("BBOX")))) && (filter == null || matches(f, filter)))
						hits.add(f);
		}
		if (max != null && hits.size() > Integer.parseInt(max.trim()))
			hits = hits.subList(0, Integer.parseInt(max.trim()));
		Document out = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = (Element) out.appendChild(out.createElementNS(WFS, "wfs:FeatureCollection"));
		root.setAttributeNS(XMLNS, "xmlns:gml", GML);
		for (int i = 0; i < data.getDocumentElement().getAttributes().getLength(); i++) {
			Node a = data.getDocumentElement().getAttributes().item(i);
			if (XMLNS.equals(a.getNamespaceURI()))
				root.setAttributeNS(XMLNS, a.getNodeName(), a.getNodeValue());
		}
		root.setAttribute("numberOfFeatures", String.valueOf(hits.size()));
		if (!"hits".equalsIgnoreCase(resultType)) {
			double[] e = envelope(hits);
			// Bounds are written as a GML 3 gml:Envelope and features are copied as stored, also
			// for WFS 1.0.0, whose responses use GML 2 with gml:Box.
			Element env = add(add(root, GML, "gml:boundedBy"), GML, e == null ? "gml:Null" : "gml:Envelope");
			if (e != null) {
				env.setAttribute("srsName", SRS);
				add(env, GML, "gml:lowerCorner").setTextContent(e[0] + " " + e[1]);
				add(env, GML, "gml:upperCorner").setTextContent(e[2] + " " + e[3]);
			}
			for (Element f : hits)
				add(root, GML, "gml:featureMember").appendChild(out.importNode(f, true));
		}
		return serialize(out);
	}

	/**
	 * wfs:Insert: the features are added to the data, those without gml:id get one.
	 */
	private byte[] transaction(Element request) {
		StringBuilder ids = new StringBuilder();
		int inserted = 0;
		// Only Insert is acted on; Update and Delete, which are also part of a WFS Transaction,
		// are passed over without error. New ids follow the feature count, so with 3 features the
		// next one without gml:id gets F4.
		for (Element insert : elements(request)) {
			if (!insert.getLocalName().equals("Insert"))
				continue;
			for (Element f : elements(insert))
				for (Element feature : f.getLocalName().equals("FeatureCollection") ? allMembers(f) : List.of(f)) {
					Element copy = (Element) data.importNode(feature, true);
					if (!copy.hasAttributeNS(GML, "id"))
						copy.setAttributeNS(GML, "gml:id", "F" + (features.size() + 1));
					add(data.getDocumentElement(), GML, "gml:featureMember").appendChild(copy);
					features.add(copy);
					inserted++;
					ids.append("<ogc:FeatureId fid=\"" + copy.getAttributeNS(GML, "id") + "\"/>");
				}
		}
		return utf8("<wfs:TransactionResponse version=\"1.1.0\" xmlns:wfs=\"" + WFS + "\" xmlns:ogc=\"" + OGC
				+ "\"><wfs:TransactionSummary><wfs:totalInserted>" + inserted
				+ "</wfs:totalInserted></wfs:TransactionSummary><wfs:InsertResults><wfs:Feature>" + ids
				+ "</wfs:Feature></wfs:InsertResults></wfs:TransactionResponse>");
	}

	private List<Element> allMembers(Element collection) {
		List<Element> list = new ArrayList<Element>();
		for (Element member : elements(collection))
			if (member.getLocalName().startsWith("featureMember"))
				list.addAll(elements(member));
		return list;
	}

	/**
	 * Evaluates a filter operator on a feature: comparisons, And/Or/Not and BBOX.
	 */
	boolean matches(Element f, Element op) throws OwsException {
		String name = op.getLocalName();
		List<Element> c = elements(op);
		if (name.equals("Filter") || name.equals("And")) {
			for (Element e : c)
				if (!matches(f, e))
					return false;
			return true;
		}
		if (name.equals("Or")) {
			for (Element e : c)
				if (matches(f, e))
					return true;
			return false;
		}
		if (name.equals("Not"))
			return !matches(f, c.get(0));
		// Among spatial operators only BBOX is evaluated here, and the srsName of its envelope is
		// not used.
		if (name.equals("BBOX"))
			return intersects(envelope(f), numbers(words(c.get(c.size() - 1))));
		String v = value(f, c.get(0));
		if (name.equals("PropertyIsNull"))
			return v == null;
		if (v == null)
			return false;
		if (name.equals("PropertyIsLike")) {
			String wild = op.getAttribute("wildCard"), single = op.getAttribute("singleChar"),
					esc = op.hasAttribute("escapeChar") ? op.getAttribute("escapeChar") : op.getAttribute("escape");
			StringBuilder regex = new StringBuilder();
			String pattern = value(f, c.get(1));
			for (int i = 0; i < pattern.length(); i++) {
				String ch = pattern.substring(i, i + 1);
				if (ch.equals(esc) && i + 1 < pattern.length())
					regex.append(Pattern.quote(pattern.substring(++i, i + 1)));
				else
					regex.append(ch.equals(wild) ? ".*" : ch.equals(single) ? "." : Pattern.quote(ch));
			}
			return v.matches(regex.toString());
		}
		if (name.equals("PropertyIsBetween"))
			return compare(v, value(f, c.get(1))) >= 0 && compare(v, value(f, c.get(2))) <= 0;
		// A matchCase attribute is not read, so text is always compared case-sensitively. Values
		// that both parse as numbers compare numerically, so 9 is less than 10.
		int r = compare(v, value(f, c.get(1)));
		switch (name) {
		case "PropertyIsEqualTo": return r == 0;
		case "PropertyIsNotEqualTo": return r != 0;
		case "PropertyIsLessThan": return r < 0;
		case "PropertyIsGreaterThan": return r > 0;
		case "PropertyIsLessThanOrEqualTo": return r <= 0;
		case "PropertyIsGreaterThanOrEqualTo": return r >= 0;
		}
		throw new OwsException("InvalidParameterValue", "filter operator " + name + " is not supported");
	}

	/**
	 * The value of an expression: a property of the feature (null if it has none), a literal, or
	 * arithmetic on them.
	 */
	private String value(Element f, Element e) throws OwsException {
		String name = e.getLocalName(), text = e.getTextContent().trim();
		if (name.equals("PropertyName")) {
			String property = text.substring(Math.max(text.lastIndexOf(':'), text.lastIndexOf('/')) + 1);
			for (Element p : elements(f))
				if (p.getLocalName().equals(property))
					return p.getTextContent().trim();
			return null;
		}
		if (name.endsWith("Boundary"))
			return value(f, elements(e).get(0));
		if (name.matches("Add|Sub|Mul|Div")) {
			String a = value(f, elements(e).get(0)), b = value(f, elements(e).get(1));
			if (a == null || b == null)
				return null;
			double x = Double.parseDouble(a), y = Double.parseDouble(b);
			return String.valueOf(name.equals("Add") ? x + y : name.equals("Sub") ? x - y : name.equals("Mul") ? x * y : x / y);
		}
		if (name.equals("Literal"))
			return text;
		throw new OwsException("InvalidParameterValue", "expression " + name + " is not supported");
	}

	private static int compare(String a, String b) {
		try {
			return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
		} catch (NumberFormatException e) {
			return a.compareTo(b);
		}
	}

	/* ---------------------------------------------------------------- WCS */

	private byte[] wcsCapabilities(String url) {
		String requests = "";
		for (String op : new String[] { "GetCapabilities", "DescribeCoverage", "GetCoverage" })
			requests += "<" + op + "><DCPType><HTTP><Get><OnlineResource xlink:href=\"" + url + "\"/></Get></HTTP></DCPType><DCPType><HTTP><Post><OnlineResource xlink:href=\""
					+ url + "\"/></Post></HTTP></DCPType></" + op + ">";
		return utf8("<WCS_Capabilities version=\"1.0.0\" xmlns=\"" + WCS + "\" xmlns:gml=\"" + GML + "\" xmlns:xlink=\"" + XLINK
				+ "\"><Service><name>WCS</name><label>OGC stand-in</label></Service><Capability><Request>" + requests
				+ "</Request><Exception><Format>application/vnd.ogc.se_xml</Format></Exception></Capability><ContentMetadata><CoverageOfferingBrief><name>"
				+ coverage + "</name><label>" + coverage + "</label>" + lonLatEnvelope() + "</CoverageOfferingBrief></ContentMetadata></WCS_Capabilities>");
	}

	private String lonLatEnvelope() {
		double[] e = wgs84(new double[] { xll, yll, xll + ncols * cell, yll + nrows * cell });
		return "<lonLatEnvelope srsName=\"urn:ogc:def:crs:OGC:1.3:CRS84\"><gml:pos>" + e[0] + " " + e[1] + "</gml:pos><gml:pos>" + e[2] + " "
				+ e[3] + "</gml:pos></lonLatEnvelope>";
	}

	private byte[] describeCoverage(String name) throws OwsException {
		// A comma-separated COVERAGE list, which a WCS 1.0.0 DescribeCoverage allows, is compared
		// as a whole and refused. Leaving COVERAGE out, which asks there for all coverages, is
		// refused as well.
		checkCoverage(name);
		double maxx = xll + ncols * cell, maxy = yll + nrows * cell;
		return utf8("<CoverageDescription version=\"1.0.0\" xmlns=\"" + WCS + "\" xmlns:gml=\"" + GML + "\"><CoverageOffering><name>" + coverage
				+ "</name><label>" + coverage + "</label>" + lonLatEnvelope() + "<domainSet><spatialDomain><gml:Envelope srsName=\"" + SRS
				+ "\"><gml:pos>" + xll + " " + yll + "</gml:pos><gml:pos>" + maxx + " " + maxy + "</gml:pos></gml:Envelope><gml:RectifiedGrid dimension=\"2\">"
				+ "<gml:limits><gml:GridEnvelope><gml:low>0 0</gml:low><gml:high>" + (ncols - 1) + " " + (nrows - 1)
				+ "</gml:high></gml:GridEnvelope></gml:limits><gml:axisName>x</gml:axisName><gml:axisName>y</gml:axisName><gml:origin><gml:pos>"
				+ (xll + cell / 2) + " " + (maxy - cell / 2) + "</gml:pos></gml:origin><gml:offsetVector>" + cell + " 0</gml:offsetVector><gml:offsetVector>0 "
				+ (-cell) + "</gml:offsetVector></gml:RectifiedGrid></spatialDomain></domainSet><rangeSet><RangeSet><name>elevation</name><label>elevation</label>"
				+ "</RangeSet></rangeSet><supportedCRSs><requestResponseCRSs>" + SRS + "</requestResponseCRSs></supportedCRSs><supportedFormats>"
				+ "<formats>GeoTIFF</formats></supportedFormats></CoverageOffering></CoverageDescription>");
	}

	private void checkCoverage(String name) throws OwsException {
		if (!coverage.equals(name))
			throw new OwsException("CoverageNotDefined", "no coverage " + name);
	}

	/**
	 * The grid resampled (nearest neighbour) to WIDTH x HEIGHT over BBOX (the whole grid if none
	 * is given), as an 8 bit GeoTIFF whose grey values span the grid's lowest to highest value.
	 */
	private byte[] getCoverage(Map<String, String> kvp, Element request) throws Exception {
		// FORMAT, RESPONSE_CRS, TIME and INTERPOLATION of a WCS 1.0.0 GetCoverage are not read;
		// the answer is always a GeoTIFF in EPSG:31466.
		String name = kvp.get("COVERAGE"), crs = kvp.get("CRS");
		double[] box = kvp.containsKey("BBOX") ? numbers(kvp.get("BBOX")) : new double[0];
		int w = kvp.containsKey("WIDTH") ? Integer.parseInt(kvp.get("WIDTH")) : -1, h = kvp.containsKey("HEIGHT") ? Integer.parseInt(kvp.get("HEIGHT")) : -1;
		if (request != null) {
			name = text(child(request, "sourceCoverage"));
			crs = text(child(child(request, "output"), "crs"));
			Element subset = child(child(request, "domainSubset"), "spatialSubset");
			box = numbers(words(child(subset, "Envelope")));
			double[] high = numbers(text(child(child(child(child(subset, "Grid"), "limits"), "GridEnvelope"), "high")));
			w = high.length > 1 ? (int) high[0] + 1 : -1;
			h = high.length > 1 ? (int) high[1] + 1 : -1;
		}
		checkCoverage(name);
		if (crs != null && !crs.equals(SRS))
			throw new OwsException("InvalidParameterValue", "CRS " + crs + " is not supported, only " + SRS);
		if (box.length < 4)
			box = new double[] { xll, yll, xll + ncols * cell, yll + nrows * cell };
		if (kvp.containsKey("RESX") && kvp.containsKey("RESY")) {
			w = (int) Math.round((box[2] - box[0]) / Double.parseDouble(kvp.get("RESX")));
			h = (int) Math.round((box[3] - box[1]) / Double.parseDouble(kvp.get("RESY")));
		}
		if (w <= 0 || h <= 0)
			throw new OwsException("InvalidParameterValue", "WIDTH and HEIGHT must be greater than 0");
		double sx = (box[2] - box[0]) / w, sy = (box[3] - box[1]) / h;
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
		for (int j = 0; j < h; j++)
			for (int i = 0; i < w; i++) {
				int col = (int) Math.floor((box[0] + (i + 0.5) * sx - xll) / cell), row = nrows - 1 - (int) Math.floor((box[3] - (j + 0.5) * sy - yll) / cell);
				double v = col < 0 || row < 0 || col >= ncols || row >= nrows ? nodata : grid[row * ncols + col];
				// Samples are grey levels, not elevations. 0 marks nodata and cells outside the
				// grid, and 1 to 255 span the lowest to highest value, so with 100 and 200 a cell
				// of 150 gives round(1 + 127) = 128.
				image.getRaster().setSample(i, j, 0, v == nodata ? 0 : (int) Math.round(1 + 254 * (v - min) / Math.max(max - min, 1e-9)));
			}
		ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		TIFFDirectory dir = TIFFDirectory.createFromMetadata(writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), param));
		dir.addTIFFField(new TIFFField(new TIFFTag("ModelPixelScale", 33550, 1 << TIFFTag.TIFF_DOUBLE), TIFFTag.TIFF_DOUBLE, 3, new double[] { sx, sy, 0 }));
		dir.addTIFFField(new TIFFField(new TIFFTag("ModelTiepoint", 33922, 1 << TIFFTag.TIFF_DOUBLE), TIFFTag.TIFF_DOUBLE, 6, new double[] { 0, 0, 0, box[0], box[3], 0 }));
		// GeoKeyDirectory: projected model, pixel is area, ProjectedCSType 31466
		dir.addTIFFField(new TIFFField(new TIFFTag("GeoKeyDirectory", 34735, 1 << TIFFTag.TIFF_SHORT), TIFFTag.TIFF_SHORT, 16,
				new char[] { 1, 1, 0, 3, 1024, 0, 1, 1, 1025, 0, 1, 1, 3072, 0, 1, 31466 }));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageOutputStream out = ImageIO.createImageOutputStream(bytes);
		writer.setOutput(out);
		writer.write(null, new IIOImage(image, null, dir.getAsMetadata()), param);
		out.close();
		return bytes.toByteArray();
	}

	/* ---------------------------------------------------------------- data */

	private Set<String> typeNames() {
		Set<String> names = new LinkedHashSet<String>();
		for (Element f : features)
			names.add(f.getNodeName());
		return names;
	}

	/**
	 * @return the name of the data's feature type with the same local name
	 */
	private String typeName(String name) throws OwsException {
		// Type names are matched by local name only; the prefix and any namespace bound to it in
		// the request are ignored.
		String local = name.trim().substring(name.trim().indexOf(':') + 1);
		for (String known : typeNames())
			if (known.substring(known.indexOf(':') + 1).equals(local))
				return known;
		throw new OwsException("InvalidParameterValue", "unknown feature type " + name);
	}

	private List<Element> features(String typeName) {
		List<Element> list = new ArrayList<Element>();
		for (Element f : features)
			if (typeName == null || f.getNodeName().equals(typeName))
				list.add(f);
		return list;
	}

	private static double[] envelope(List<Element> list) {
		double[] e = null;
		for (Element f : list) {
			double[] fe = envelope(f);
			if (e == null)
				e = fe;
			else if (fe != null)
				e = new double[] { Math.min(e[0], fe[0]), Math.min(e[1], fe[1]), Math.max(e[2], fe[2]), Math.max(e[3], fe[3]) };
		}
		return e;
	}

	/**
	 * @return minx, miny, maxx, maxy of all gml:pos, gml:posList and gml:coordinates in the
	 *         feature, or null if it has none
	 */
	static double[] envelope(Element f) {
		double[] e = null;
		for (Node n = f; n != null; n = next(n, f)) {
			if (!(n instanceof Element) || !GML.equals(n.getNamespaceURI()) || !n.getLocalName().matches("pos|posList|coordinates"))
				continue;
			double[] c = numbers(n.getTextContent());
			int dim = 2;
			for (Node a = n; a instanceof Element; a = a.getParentNode())
				if (((Element) a).hasAttribute("srsDimension")) {
					dim = Integer.parseInt(((Element) a).getAttribute("srsDimension"));
					break;
				}
			if (n.getLocalName().equals("coordinates"))
				dim = n.getTextContent().trim().split("\\s+")[0].split(",").length;
			for (int i = 0; i + 1 < c.length; i += dim)
				e = e == null ? new double[] { c[i], c[i + 1], c[i], c[i + 1] }
						: new double[] { Math.min(e[0], c[i]), Math.min(e[1], c[i + 1]), Math.max(e[2], c[i]), Math.max(e[3], c[i + 1]) };
		}
		return e;
	}

	/** the next node in document order below root */
	private static Node next(Node n, Node root) {
		if (n.getFirstChild() != null)
			return n.getFirstChild();
		for (; n != root; n = n.getParentNode())
			if (n.getNextSibling() != null)
				return n.getNextSibling();
		return null;
	}

	private static boolean intersects(double[] e, double[] box) {
		return e != null && box.length >= 4 && e[0] <= box[2] && e[2] >= box[0] && e[1] <= box[3] && e[3] >= box[1];
	}

	/** all numbers in the text, separated by blanks or commas; a trailing CRS name is left out */
	private static double[] numbers(String text) {
		List<Double> list = new ArrayList<Double>();
		for (String t : text.trim().split("[\\s,]+"))
			if (t.matches("[-+]?[0-9.]+([eE][-+]?[0-9]+)?"))
				list.add(Double.valueOf(t));
		double[] a = new double[list.size()];
		for (int i = 0; i < a.length; i++)
			a[i] = list.get(i);
		return a;
	}

	/**
	 * Gauss-Krueger zone 2 (EPSG:31466) to longitude/latitude, approximately (a sphere), enough
	 * for the WGS84 boxes of the capabilities.
	 */
	private static double[] wgs84(double[] e) {
		double[] r = new double[4];
		for (int i = 0; i < 4; i += 2) {
			r[i + 1] = e[i + 1] / 111132.95;
			r[i] = 6 + (e[i] - 2500000) / (111319.49 * Math.cos(Math.toRadians(r[i + 1])));
		}
		return r;
	}

	/* ---------------------------------------------------------------- XML */

	private String namespaces() {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < data.getDocumentElement().getAttributes().getLength(); i++) {
			Node a = data.getDocumentElement().getAttributes().item(i);
			if (XMLNS.equals(a.getNamespaceURI()) && !a.getNodeValue().matches(WFS + "|" + GML))
				s.append(" " + a.getNodeName() + "=\"" + a.getNodeValue() + "\"");
		}
		return s.toString();
	}

	private static Document parse(byte[] xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(xml));
	}

	static List<Element> elements(Element e) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				list.add((Element) n);
		return list;
	}

	/** the first child element with the local name, in any or no namespace */
	private static Element child(Element e, String localName) {
		if (e != null)
			for (Element c : elements(e))
				if (c.getLocalName().equals(localName))
					return c;
		return null;
	}

	/** the texts below the node, each followed by a blank */
	private static String words(Node root) {
		StringBuilder s = new StringBuilder();
		for (Node n = root; n != null; n = next(n, root))
			if (n.getNodeType() == Node.TEXT_NODE)
				s.append(n.getNodeValue()).append(' ');
		return s.toString();
	}

	private static String text(Element e) {
		return e == null ? null : e.getTextContent().trim();
	}

	private static Element add(Element parent, String ns, String qname) {
		return (Element) parent.appendChild(parent.getOwnerDocument().createElementNS(ns, qname));
	}

	private static byte[] serialize(Document doc) throws Exception {
		StringWriter s = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(s));
		return utf8(s.toString());
	}

	private static byte[] utf8(String xml) {
		return xml.getBytes(StandardCharsets.UTF_8);
	}

	static class OwsException extends Exception {
		private static final long serialVersionUID = 1L;
		final String code;

		OwsException(String code, String message) {
			super(message);
			this.code = code;
		}
	}
}
