package ogc.gml.util.sax.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Tells which element names (local names) of a document are features, properties, geometries and
 * data. In its XML form each kind lists its names separated by white space:
 * <code>&lt;model base="BaseGML.xml"&gt;&lt;feature&gt;Building ...&lt;/feature&gt;&lt;property&gt;...&lt;/property&gt;&lt;geometry&gt;...&lt;/geometry&gt;&lt;data&gt;...&lt;/data&gt;&lt;/model&gt;</code>;
 * the optional base names a model, relative to this one, whose names come first.
 */
public class GmlModel {

	public static final String FEATURE = "feature";
	public static final String PROPERTY = "property";
	public static final String GEOMETRY = "geometry";
	public static final String DATA = "data";

	private static final String[] KINDS = { FEATURE, PROPERTY, GEOMETRY, DATA };

	private TreeMap<String, String> kinds = new TreeMap<String, String>();

	/**
	 * @param uri
	 *            the model file, or null for an empty model
	 */
	public static GmlModel load(URI uri) throws IOException {
		GmlModel model = new GmlModel();
		if (uri != null)
			model.read(uri);
		return model;
	}

	private void read(URI uri) throws IOException {
		try {
			Element root = new SAXBuilder().build(uri.toURL()).getRootElement();
			if (root.getAttributeValue("base") != null)
				read(uri.resolve(root.getAttributeValue("base")));
			for (String kind : KINDS)
				for (Object names : root.getChildren(kind))
					for (String name : ((Element) names).getTextTrim().split("\\s+"))
						if (name.length() > 0)
							kinds.put(name, kind);
		} catch (JDOMException e) {
			throw new IOException(uri + ": " + e.getMessage(), e);
		}
	}

	/**
	 * @return the kind of the name (FEATURE, PROPERTY, GEOMETRY or DATA), or null if unknown
	 */
	public String getKind(String localName) {
		return kinds.get(localName);
	}

	/**
	 * Adds the name with its kind, unless the model knows it already.
	 */
	public void learn(String localName, String kind) {
		if (!kinds.containsKey(localName))
			kinds.put(localName, kind);
	}

	public int size() {
		return kinds.size();
	}

	/**
	 * @return how many of the names the model knows
	 */
	public int countKnown(Collection<String> names) {
		int known = 0;
		for (String name : names)
			if (kinds.containsKey(name))
				known++;
		return known;
	}

	/**
	 * Writes all names of the model, those of its base included, to the file.
	 */
	public void save(URI uri) throws IOException {
		Element model = new Element("model");
		for (String kind : KINDS) {
			StringBuilder names = new StringBuilder();
			for (Map.Entry<String, String> entry : kinds.entrySet())
				if (entry.getValue().equals(kind))
					names.append(' ').append(entry.getKey());
			model.addContent(new Element(kind).setText(names.toString().trim()));
		}
		OutputStream out = new FileOutputStream(new File(uri));
		try {
			new XMLOutputter(Format.getPrettyFormat()).output(new org.jdom.Document(model), out);
		} finally {
			out.close();
		}
	}
}
