package solbelor.plugin.importer.webservice.filter;

import solbelor.plugin.importer.webservice.CapabilitiesLoader;

import jalsavan.wfs.Capabilities;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;

import javax.swing.JDialog;
import javax.xml.parsers.ParserConfigurationException;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.xml.sax.SAXException;

/**
 * Modal editor of an OGC filter. The operators offered in the ListsPanel are those of the
 * Filter_Capabilities of the WFS at the given URL; picked operators form the tree of the
 * DynamicTreePanel, whose XML the XMLPanel shows, validates, saves and loads.
 */
public class FilterGenerationGUI extends JDialog {

	private static final long serialVersionUID = 1L;

	DynamicTreePanel tree;
	ListsPanel lists;
	XMLPanel xmlPanel;

	public FilterGenerationGUI(Dialog owner, boolean modal, URL wfs) {
		this(owner, modal, wfs, null);
	}

	/**
	 * @param filter a filter to edit further, or null
	 */
	public FilterGenerationGUI(Dialog owner, boolean modal, URL wfs, Document filter) {
		super(owner, "Filter", modal);
		lists = new ListsPanel(this);
		tree = new DynamicTreePanel(this);
		xmlPanel = new XMLPanel(this);
		lists.setPreferredSize(new Dimension(260, 450));
		xmlPanel.setPreferredSize(new Dimension(700, 220));
		add(lists, BorderLayout.WEST);
		add(tree, BorderLayout.CENTER);
		add(xmlPanel, BorderLayout.SOUTH);
		readCapabilities(CapabilitiesLoader.doGET(wfs, "WFS", owner));
		if (filter != null && filter.hasRootElement())
			xmlPanel.setDocument(filter);
		pack();
		setLocationRelativeTo(owner);
	}

	private void readCapabilities(Document capabilities) {
		if (capabilities == null)
			return;
		Capabilities operators = new Capabilities(capabilities);
		lists.setSpatialListData(operators.getSpatialOperands());
		lists.setComparisonListData(operators.getComparisonOperands());
		lists.setLogicalListData(operators.getLogicalOperands());
		lists.setArithmeticListData(operators.getArithmeticOperands());
		lists.setFunctionListData(operators.getFunctionOperands());
	}

	/**
	 * @return the filter of the XML view, its root ogc:Filter declaring its namespaces
	 */
	public Document getFilterAsDocument() throws JDOMException, IOException {
		return new SAXBuilder().build(new StringReader(xmlPanel.getFilterText()));
	}

	public String getFilterAsString() throws ParserConfigurationException, SAXException, JDOMException, IOException {
		return new XMLOutputter().outputString(getFilterAsDocument().getRootElement());
	}
}
