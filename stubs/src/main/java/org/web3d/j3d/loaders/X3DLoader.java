/*
 * Stand-in for the web3d X3D (XML encoding) loader for Java 3D.
 */
package org.web3d.j3d.loaders;

import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class X3DLoader extends BaseLoader {

	@Override
	protected Element read(Reader reader) throws Exception {
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		// the X3D document type is not fetched
		builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
		return builder.parse(new InputSource(reader)).getDocumentElement();
	}
}
