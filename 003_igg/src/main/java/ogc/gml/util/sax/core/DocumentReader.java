package ogc.gml.util.sax.core;

import solbelor.portrayal.j3d.Portrayal;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import ogc.gml.Document;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.xml.sax.SAXException;

/**
 * Reads a GML file into a Document, after a model of its element names and with an appearance
 * map.
 */
public class DocumentReader {

	private File source;
	private GmlModel model;
	private Map<String, Portrayal> appearance;

	private DocumentReader(File source, GmlModel model, Map<String, Portrayal> appearance) {
		this.source = source;
		this.model = model;
		this.appearance = appearance;
	}

	/**
	 * @param schema
	 *            the model file, or null
	 * @param learn
	 *            whether the names the model lacks are taken from the source, which is read once
	 *            for it
	 * @param saveModel
	 *            where the learned model is written, or null
	 * @param appearance
	 *            the appearance map (see {@link #loadAppearance(URI)}), or null
	 */
	public static DocumentReader createReader(File source, URI schema, boolean learn, URI saveModel, URI appearance) throws SAXException, IOException {
		GmlModel model = GmlModel.load(schema);
		if (learn) {
			read(source, new Document(), model, null, true);
			if (saveModel != null)
				model.save(saveModel);
		}
		return new DocumentReader(source, model, loadAppearance(appearance));
	}

	public Document parse() throws SAXException, IOException {
		return parse(new Document());
	}

	/**
	 * Reads the source into the document, whose base URI becomes the source's.
	 */
	public Document parse(Document document) throws SAXException, IOException {
		read(source, document, model, appearance, false);
		return document;
	}

	private static void read(File source, Document document, GmlModel model, Map<String, Portrayal> appearance, boolean learn) throws SAXException, IOException {
		document.setBaseURI(source.toURI().toString());
		InputStream in = new BufferedInputStream(new FileInputStream(source));
		try {
			new GmlHandler(document, model, appearance, learn).parse(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Reads an appearance map: <code>&lt;appearance&gt;&lt;Portrayal name="RoofSurface" .../&gt;...</code>, a
	 * Portrayal for each local name.
	 * 
	 * @return the portrayals by name; none if there is no such file
	 */
	public static Map<String, Portrayal> loadAppearance(URI uri) throws IOException {
		Map<String, Portrayal> portrayals = new HashMap<String, Portrayal>();
		if (uri == null || !new File(uri).exists())
			return portrayals;
		try {
			for (Object o : new SAXBuilder().build(uri.toURL()).getRootElement().getChildren("Portrayal")) {
				Portrayal portrayal = new Portrayal();
				portrayal.setFromXML((Element) o);
				portrayals.put(((Element) o).getAttributeValue("name"), portrayal);
			}
		} catch (JDOMException e) {
			throw new IOException(uri + ": " + e.getMessage(), e);
		}
		return portrayals;
	}
}
