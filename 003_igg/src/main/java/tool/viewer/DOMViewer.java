/*
 * Shows an XML DOM document in a scrolling JTree whose root is the document element, in a panel
 * sized 500 by 600.
 */
package tool.viewer;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Shows a DOM document as a tree: each element with its attributes, and below it its children
 * and texts.
 */
public class DOMViewer extends JPanel {

	private static final long serialVersionUID = 1L;

	public DOMViewer(Document doc) {
		super(new BorderLayout());
		// Only the document element and what lies inside it are shown; nodes beside it in the
		// document are not.
		add(new JScrollPane(new JTree(node(doc.getDocumentElement()))), BorderLayout.CENTER);
		setPreferredSize(new Dimension(500, 600));
	}

	private DefaultMutableTreeNode node(Element e) {
		// An element written <Building id="b1"> gets the label Building id="b1".
		StringBuilder label = new StringBuilder(e.getNodeName());
		NamedNodeMap attributes = e.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++)
			label.append(' ').append(attributes.item(i).getNodeName()).append("=\"").append(attributes.item(i).getNodeValue()).append('"');
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(label.toString());
		for (Node child = e.getFirstChild(); child != null; child = child.getNextSibling()) {
			// Child elements are shown recursively, and text or CDATA is shown trimmed;
			// white-space-only text, comments and other node types are left out.
			if (child instanceof Element)
				node.add(node((Element) child));
			else if ((child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
					&& child.getNodeValue().trim().length() > 0)
				node.add(new DefaultMutableTreeNode(child.getNodeValue().trim()));
		}
		return node;
	}
}
