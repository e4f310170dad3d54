package jalsavan.wfs;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.List;

import javax.swing.JDialog;
import javax.xml.parsers.ParserConfigurationException;

import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.SAXException;

/**
 * The older form of the filter editor, used by the wfs2 panel: the operators are those of the
 * capabilities the WFSClient gets from the WFS by POST; the filter is given as one line of text
 * with the namespaces it declares.
 */
public class FilterGenerationGUI extends JDialog {

	private static final long serialVersionUID = 1L;

	DynamicTreePanel tree;
	ListsPanel lists;
	XMLPanel xmlPanel;

	public FilterGenerationGUI(Dialog owner, boolean modal, URL wfs) {
		super(owner, "Filter", modal);
		lists = new ListsPanel(this);
		tree = new DynamicTreePanel(this);
		xmlPanel = new XMLPanel(this);
		lists.setPreferredSize(new Dimension(260, 450));
		xmlPanel.setPreferredSize(new Dimension(700, 220));
		add(lists, BorderLayout.WEST);
		add(tree, BorderLayout.CENTER);
		add(xmlPanel, BorderLayout.SOUTH);
		Capabilities capabilities = new WFSClient().doPostDoc(wfs);
		if (capabilities != null) {
			lists.setSpatialListData(capabilities.getSpatialOperands());
			lists.setComparisonListData(capabilities.getComparisonOperands());
			lists.setLogicalListData(capabilities.getLogicalOperands());
			lists.setArithmeticListData(capabilities.getArithmeticOperands());
			lists.setFunctionListData(capabilities.getFunctionOperands());
		}
		pack();
		setLocationRelativeTo(owner);
	}

	public String getFilterAsString() throws ParserConfigurationException, SAXException, JDOMException, IOException {
		return new XMLOutputter(Format.getCompactFormat()).outputString(new SAXBuilder().build(new StringReader(xmlPanel.getFilterText())).getRootElement());
	}

	/**
	 * @return the namespaces of the filter's root, or null if the filter is not valid
	 */
	public List getNamespaces() throws ParserConfigurationException, SAXException, IOException {
		return xmlPanel.getAdditionalNSFromRoot();
	}
}
