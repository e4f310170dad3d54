package ogc.gml.util.sax.reader;

import solbelor.SolbelorViewer;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.net.URI;

import javax.vecmath.Point3d;

import ogc.gml.Document;

import org.xml.sax.SAXException;

/**
 * Reads a GML file (see {@link ogc.gml.util.sax.core.DocumentReader}).
 */
public class DocumentReader extends Reader {

	private ogc.gml.util.sax.core.DocumentReader reader;
	private Component owner;

	private DocumentReader(ogc.gml.util.sax.core.DocumentReader reader, Component owner) {
		this.reader = reader;
		this.owner = owner;
	}

	/**
	 * Loads the model and, when learning, extends it from the source and writes it to saveModel
	 * if that is given.
	 * 
	 * @param owner
	 *            the component messages about the document are shown over
	 */
	public static DocumentReader createReader(File source, URI model, boolean learn, URI saveModel, URI appearance, Component owner) throws SAXException, IOException {
		return new DocumentReader(ogc.gml.util.sax.core.DocumentReader.createReader(source, model, learn, saveModel, appearance), owner);
	}

	@Override
	public Document parse(Point3d origin, Object registry, SolbelorViewer viewer) throws SAXException, IOException {
		Document document = new Document();
		document.setOrigin(origin);
		document.setViewer(viewer);
		document.setOwner(owner);
		return reader.parse(document);
	}
}
