package sondermann.xslt;

import java.io.File;
import java.util.logging.Logger;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Transforms an XML file with an XSLT stylesheet into another file.
 */
public class XSLTConverter {
	private static final Logger log = Logger.getLogger(XSLTConverter.class.getPackage().getName());

	/**
	 * A failed transformation is only logged; the output file is then missing or incomplete.
	 * 
	 * @param xmlIn the file to transform
	 * @param xslt the stylesheet
	 * @param xmlOut the file written
	 */
	public void convert(String xmlIn, String xslt, String xmlOut) {
		try {
			TransformerFactory.newInstance().newTransformer(new StreamSource(new File(xslt)))
					.transform(new StreamSource(new File(xmlIn)), new StreamResult(new File(xmlOut)));
		} catch (TransformerException e) {
			log.warning("Transformation of " + xmlIn + " with " + xslt + " failed: " + e.getMessageAndLocation());
		}
	}
}
