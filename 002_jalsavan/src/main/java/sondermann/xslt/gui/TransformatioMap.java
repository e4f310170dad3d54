package sondermann.xslt.gui;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Logger;

import org.jdom.Document;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Writes JDOM documents to files.
 */
public class TransformatioMap {
	private static final Logger log = Logger.getLogger(TransformatioMap.class.getPackage().getName());

	/**
	 * Writes the document pretty-printed in UTF-8; a failure is only logged.
	 */
	public static void writeXmlFile(Document doc, String fileName) {
		try {
			OutputStream out = new FileOutputStream(fileName);
			try {
				new XMLOutputter(Format.getPrettyFormat()).output(doc, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			log.warning("Can't write " + fileName + ": " + e.getMessage());
		}
	}
}
