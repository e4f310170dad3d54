package solbelor.plugin.importer.webservice.filter;

import solbelor.plugin.importer.webservice.CapabilitiesLoader;

import jalsavan.wfs.filter.ops.Operand;
import jalsavan.wfs.filter.ops.comparison.BinaryComparisonOperand;
import jalsavan.wfs.filter.ops.comparison.PropertyIsBetweenOperand;
import jalsavan.wfs.filter.ops.comparison.PropertyIsLikeOperand;
import jalsavan.wfs.filter.ops.comparison.PropertyIsNullOperand;
import jalsavan.wfs.filter.ops.logical.BinaryLogicOperand;
import jalsavan.wfs.filter.ops.logical.UnaryLogicOperand;
import jalsavan.wfs.filter.ops.spatial.BBOXOperand;
import jalsavan.wfs.filter.ops.spatial.BinarySpatialOperand;
import jalsavan.wfs.filter.ops.spatial.DistanceBufferOperand;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JDialog;
import javax.xml.parsers.ParserConfigurationException;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.filter.ElementFilter;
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

	/**
	 * Fills the lists from the Filter_Capabilities of WFS 1.0.0, which names the operators by
	 * elements, or of WFS 1.1.0, which names them by texts and attributes.
	 */
	private void readCapabilities(Document capabilities) {
		if (capabilities == null)
			return;
		List<Operand> spatial = new ArrayList<Operand>(), comparison = new ArrayList<Operand>(), logical = new ArrayList<Operand>(),
				arithmetic = new ArrayList<Operand>(), functions = new ArrayList<Operand>();
		Iterator<?> it = capabilities.getDescendants(new ElementFilter(Namespace.getNamespace("http://www.opengis.net/ogc")));
		while (it.hasNext()) {
			Element e = (Element) it.next();
			String name = e.getName().equals("SpatialOperator") ? e.getAttributeValue("name")
					: e.getName().matches("ComparisonOperator|FunctionName|Function_Name") ? e.getTextTrim() : e.getName();
			if (e.getName().matches("FunctionName|Function_Name"))
				functions.add(new FunctionOperand(name));
			else if (name.equals("BBOX"))
				spatial.add(new BBOXOperand(null));
			else if (name.matches("DWithin|Beyond"))
				spatial.add(new DistanceBufferOperand(name));
			else if (name.matches("Equals|Disjoint|Touches|Within|Overlaps|Crosses|Intersects?|Contains"))
				spatial.add(new BinarySpatialOperand(name.equals("Intersect") ? "Intersects" : name));
			else if (name.matches("LogicalOperators|Logical_Operators")) {
				logical.add(new BinaryLogicOperand("And"));
				logical.add(new BinaryLogicOperand("Or"));
				logical.add(new UnaryLogicOperand("Not"));
			} else if (name.equals("Simple_Comparisons"))
				for (String c : new String[] { "EqualTo", "NotEqualTo", "LessThan", "GreaterThan", "LessThanOrEqualTo", "GreaterThanOrEqualTo" })
					comparison.add(new BinaryComparisonOperand("PropertyIs" + c));
			else if (name.matches("EqualTo|NotEqualTo|LessThan|GreaterThan|LessThanEqualTo|GreaterThanEqualTo"))
				comparison.add(new BinaryComparisonOperand("PropertyIs" + name.replace("ThanEqual", "ThanOrEqual")));
			else if (name.equals("Like"))
				comparison.add(new PropertyIsLikeOperand("PropertyIsLike"));
			else if (name.equals("Between"))
				comparison.add(new PropertyIsBetweenOperand("PropertyIsBetween"));
			else if (name.equals("NullCheck"))
				comparison.add(new PropertyIsNullOperand("PropertyIsNull"));
			else if (name.matches("SimpleArithmetic|Simple_Arithmetic"))
				// arithmetic takes two expressions, as a binary comparison does
				for (String a : new String[] { "Add", "Sub", "Mul", "Div" })
					arithmetic.add(new BinaryComparisonOperand(a));
		}
		lists.setSpatialListData(spatial.toArray(new Operand[0]));
		lists.setComparisonListData(comparison.toArray(new Operand[0]));
		lists.setLogicalListData(logical.toArray(new Operand[0]));
		lists.setArithmeticListData(arithmetic.toArray(new Operand[0]));
		lists.setFunctionListData(functions.toArray(new Operand[0]));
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

	/**
	 * A function of the server's Filter_Capabilities; its element is ogc:Function with the name.
	 */
	static class FunctionOperand implements Operand {
		private String name;

		FunctionOperand(String name) {
			this.name = name;
		}

		public String getOperationName() {
			return name;
		}

		public String toString() {
			return "Function name=\"" + name + "\"";
		}

		public boolean hasChildren() {
			return false;
		}

		public Object[] getChildren() {
			return null;
		}

		public boolean isValidChild(Operand child) {
			return true;
		}
	}
}
