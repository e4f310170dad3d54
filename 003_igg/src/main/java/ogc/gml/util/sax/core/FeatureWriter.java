package ogc.gml.util.sax.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import ogc.gml.Gml;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.input.SAXHandler;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Writes GML objects read from a file by {@link GmlHandler} to a new GML file. The source file is
 * read again, each object is found by the position of its start tag, and the copy keeps the
 * objects with all they hold and the elements around them, without their other content.
 */
public class FeatureWriter {

	/**
	 * @param objects
	 *            objects of one document read from a file, at least one
	 */
	public static void write(Collection<? extends Gml> objects, File target) throws IOException {
		final Set<String> positions = new HashSet<String>();
		for (Gml object : objects)
			positions.add(object.getXMLLine() + ":" + object.getXMLColumn());
		final Set<Element> selected = new HashSet<Element>();
		SAXBuilder builder = new SAXBuilder() {
			@Override
			protected SAXHandler createContentHandler() {
				return new SAXHandler() {
					@Override
					public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
						super.startElement(uri, localName, qName, attributes);
						Locator locator = getDocumentLocator();
						if (positions.contains(locator.getLineNumber() + ":" + locator.getColumnNumber()))
							selected.add(getCurrentElement());
					}
				};
			}
		};
		Document document;
		try {
			document = builder.build(new File(objects.iterator().next().getDocument().getBaseURI()));
		} catch (JDOMException e) {
			throw new IOException(e.getMessage(), e);
		}
		keep(document.getRootElement(), selected);
		OutputStream out = new FileOutputStream(target);
		try {
			new XMLOutputter(Format.getPrettyFormat()).output(document, out);
		} finally {
			out.close();
		}
	}

	/**
	 * Removes the child elements that neither are nor hold a selected element.
	 * 
	 * @return whether the element is or holds a selected element
	 */
	private static boolean keep(Element element, Set<Element> selected) {
		if (selected.contains(element))
			return true;
		boolean keep = false;
		for (Iterator<?> children = element.getChildren().iterator(); children.hasNext();)
			if (keep((Element) children.next(), selected))
				keep = true;
			else
				children.remove();
		return keep;
	}
}
