/*
 * Stand-in for the web3d VRML97 (classic syntax) loader for Java 3D. The nodes are read into
 * elements as X3D encodes them, fields with plain values becoming attributes.
 */
package org.web3d.j3d.loaders;

import java.io.Reader;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class VRML97Loader extends BaseLoader {

	private List<String> tokens;

	private int next;

	private Document doc;

	@Override
	protected Element read(Reader reader) throws Exception {
		StreamTokenizer st = new StreamTokenizer(reader);
		st.resetSyntax();
		st.wordChars(33, 255);
		st.whitespaceChars(0, 32);
		st.whitespaceChars(',', ',');
		for (char c : "{}[]".toCharArray())
			st.ordinaryChar(c);
		st.commentChar('#');
		st.quoteChar('"');
		tokens = new ArrayList<String>();
		while (st.nextToken() != StreamTokenizer.TT_EOF) {
			tokens.add(st.ttype == StreamTokenizer.TT_WORD ? st.sval : st.ttype == '"' ? '"' + st.sval + '"'
					: String.valueOf((char) st.ttype));
		}
		doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element scene = (Element) doc.appendChild(doc.createElement("Scene"));
		next = 0;
		while (next < tokens.size()) {
			// ROUTE statements are skipped here and inside nodes, so no routes are built. PROTO
			// and EXTERNPROTO declarations fail the '{' check, whereas VRML97 defines both.
			if (tokens.get(next).equals("ROUTE"))
				next += 4;
			else
				scene.appendChild(node());
		}
		return scene;
	}

	/** Reads "DEF name Type { fields }", "Type { fields }" or "USE name". */
	private Element node() {
		String type = tokens.get(next++);
		if (type.equals("USE")) {
			Element use = doc.createElement("Use");
			use.setAttribute("USE", tokens.get(next++));
			return use;
		}
		String def = null;
		if (type.equals("DEF")) {
			def = tokens.get(next++);
			type = tokens.get(next++);
		}
		Element e = doc.createElement(type);
		if (def != null)
			e.setAttribute("DEF", def);
		if (!tokens.get(next++).equals("{"))
			throw new IllegalArgumentException("'{' expected after " + type);
		while (!tokens.get(next).equals("}")) {
			String field = tokens.get(next++);
			if (field.equals("ROUTE")) {
				next += 3;
			} else if (tokens.get(next).equals("[")) {
				next++;
				StringBuilder value = new StringBuilder();
				while (!tokens.get(next).equals("]")) {
					if (isNode())
						e.appendChild(node());
					else
						value.append(tokens.get(next++)).append(' ');
				}
				next++;
				if (value.length() > 0)
					e.setAttribute(field, value.toString().trim());
			} else if (isNode()) {
				e.appendChild(node());
			} else {
				// one word (TRUE, NULL, ...) or a run of numbers and strings
				StringBuilder value = new StringBuilder(tokens.get(next++));
				while ("0123456789+-.\"".indexOf(tokens.get(next).charAt(0)) >= 0)
					value.append(' ').append(tokens.get(next++));
				e.setAttribute(field, value.toString());
			}
		}
		next++;
		return e;
	}

	private boolean isNode() {
		String token = tokens.get(next);
		return token.equals("DEF") || token.equals("USE") || tokens.get(next + 1).equals("{");
	}
}
