package ogc.gml.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import ogc.gml.util.sax.core.GmlHandler;
import ogc.gml.util.sax.core.GmlModel;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Picks, from the models (.xml) of a directory, the one that fits a GML file best.
 */
public class GmlModelCheck {

	private File directory;

	public GmlModelCheck(File directory) {
		this.directory = directory;
	}

	public File getFittingModel(File gml) throws SAXException, IOException {
		InputStream in = new BufferedInputStream(new FileInputStream(gml));
		try {
			return getFittingModel(in);
		} finally {
			in.close();
		}
	}

	/**
	 * @return the model that knows most of the element names of the document and, of models
	 *         knowing equally many, the smallest; null if the directory holds none
	 */
	public File getFittingModel(InputStream gml) throws SAXException, IOException {
		final Set<String> names = new HashSet<String>();
		GmlHandler.parse(gml, new DefaultHandler() {
			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) {
				names.add(localName);
			}
		});
		File[] models = directory.listFiles(new FileFilter() {
			public boolean accept(File file) {
				return file.isFile() && file.getName().toLowerCase().endsWith(".xml");
			}
		});
		if (models == null)
			return null;
		Arrays.sort(models);
		File best = null;
		int bestKnown = -1;
		int bestSize = 0;
		for (File file : models) {
			GmlModel model = GmlModel.load(file.toURI());
			int known = model.countKnown(names);
			if (known > bestKnown || (known == bestKnown && model.size() < bestSize)) {
				best = file;
				bestKnown = known;
				bestSize = model.size();
			}
		}
		return best;
	}
}
