/*
 * Lists the .gml and .xml entries of a zip archive as separate readers and parses each one into a
 * Document. createReader loads the appearance portrayals once and gives the same map to every
 * reader it makes. The archive is closed after that scan. Each parse reopens it, reads the entry
 * once to choose a model from config/schema/, then reads it again to build the document.
 */
package ogc.gml.util.sax.reader;

import solbelor.SolbelorViewer;
import solbelor.portrayal.j3d.Portrayal;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.vecmath.Point3d;

import ogc.gml.Document;
import ogc.gml.util.GmlModelCheck;
import ogc.gml.util.sax.core.DocumentReader;
import ogc.gml.util.sax.core.GmlHandler;
import ogc.gml.util.sax.core.GmlModel;

import org.xml.sax.SAXException;

/**
 * Reads one GML or XML entry of a zip archive, after the model in config/schema/ that fits it
 * best. Its base URI is the archive's path followed by the entry name.
 */
public class ZipArchiveReader extends Reader {

	/**
	 * Only the path is kept; each parse opens the archive itself.
	 */
	private File archive;
	/**
	 * The exact entry name, not lower-cased, because zip.getEntry looks up the name as stored.
	 */
	private String entry;
	private Map<String, Portrayal> appearance;

	private ZipArchiveReader(File archive, String entry, Map<String, Portrayal> appearance) {
		this.archive = archive;
		this.entry = entry;
		this.appearance = appearance;
	}

	/**
	 * @return a reader for each entry ending in .gml or .xml
	 */
	public static Reader[] createReader(File archive, URI appearance) throws IOException {
		Map<String, Portrayal> portrayals = DocumentReader.loadAppearance(appearance);
		ArrayList<Reader> readers = new ArrayList<Reader>();
		ZipFile zip = new ZipFile(archive);
		try {
			for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
				ZipEntry entry = entries.nextElement();
				// Lower-cased only for the extension test, so "A.GML" matches too.
				String name = entry.getName().toLowerCase();
				if (!entry.isDirectory() && (name.endsWith(".gml") || name.endsWith(".xml")))
					readers.add(new ZipArchiveReader(archive, entry.getName(), portrayals));
			}
		} finally {
			zip.close();
		}
		return readers.toArray(new Reader[readers.size()]);
	}

	@Override
	public Document parse(Point3d origin, Object registry, SolbelorViewer viewer) throws SAXException, IOException {
		Document document = new Document();
		document.setOrigin(origin);
		document.setViewer(viewer);
		// For the archive city.zip and the entry a/b.gml, this gives a file URI ending in
		// city.zip/a/b.gml.
		document.setBaseURI(new File(archive, entry).toURI().toString());
		ZipFile zip = new ZipFile(archive);
		try {
			ZipEntry zipEntry = zip.getEntry(entry);
			InputStream in = new BufferedInputStream(zip.getInputStream(zipEntry));
			File model;
			try {
				// The check consumes this stream, so a fresh stream on the same entry is opened
				// for parsing.
				model = new GmlModelCheck(new File("config/schema/")).getFittingModel(in);
			} finally {
				in.close();
			}
			in = new BufferedInputStream(zip.getInputStream(zipEntry));
			try {
				// If no model fits, GmlModel.load(null) gives an empty model, and the entry is
				// still parsed.
				new GmlHandler(document, GmlModel.load(model == null ? null : model.toURI()), appearance, false).parse(in);
			} finally {
				in.close();
			}
		} finally {
			zip.close();
		}
		return document;
	}
}
