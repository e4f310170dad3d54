/*
 * Turns the filter capabilities of a WFS capabilities document into operand objects, sorted into
 * five lists: spatial, comparison, logical, arithmetic and functions. The constructor walks every
 * element of the OGC namespace and takes an operator name from each one. That name picks the list
 * and the operand type, and elements that match no case are passed over. The getters return the
 * lists as arrays, in the order the elements came. An operator named by two elements, such as
 * Simple_Comparisons and a ComparisonOperator EqualTo, is added twice.
 */
package jalsavan.wfs;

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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.filter.ElementFilter;

/**
 * The filter operators of a WFS, read from the Filter_Capabilities of its capabilities document:
 * WFS 1.0.0 names them by elements, WFS 1.1.0 by texts and attributes. The filter editors offer
 * them in their lists.
 */
public class Capabilities {

	private List<Operand> spatial = new ArrayList<Operand>(), comparison = new ArrayList<Operand>(), logical = new ArrayList<Operand>(),
			arithmetic = new ArrayList<Operand>(), functions = new ArrayList<Operand>();

	public Capabilities(Document capabilities) {
		// Only elements of the OGC namespace are returned, at any depth and in document order, so
		// the cast below holds.
		Iterator<?> it = capabilities.getDescendants(new ElementFilter(Namespace.getNamespace("http://www.opengis.net/ogc")));
		while (it.hasNext()) {
			Element e = (Element) it.next();
			// Worked cases: SpatialOperator name="BBOX" gives BBOX. A ComparisonOperator with the
			// text LessThanEqualTo gives LessThanEqualTo, which becomes
			// PropertyIsLessThanOrEqualTo further down. An element Intersect gives Intersect,
			// which is stored as Intersects.
			String name = e.getName().equals("SpatialOperator") ? e.getAttributeValue("name")
					: e.getName().matches("ComparisonOperator|FunctionName|Function_Name") ? e.getTextTrim() : e.getName();
			// The element name is tested, not the derived name, so a function whose text is an
			// operator word such as Between still lands among the functions.
			if (e.getName().matches("FunctionName|Function_Name"))
				functions.add(new FunctionOperand(name));
			else if (name.equals("BBOX"))
				spatial.add(new BBOXOperand(null));
			else if (name.matches("DWithin|Beyond"))
				spatial.add(new DistanceBufferOperand(name));
			else if (name.matches("Equals|Disjoint|Touches|Within|Overlaps|Crosses|Intersects?|Contains"))
				spatial.add(new BinarySpatialOperand(name.equals("Intersect") ? "Intersects" : name));
			else if (name.matches("LogicalOperators|Logical_Operators")) {
				// One LogicalOperators element stands for all three logical operators.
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
	}

	/**
	 * Each call builds a new array, so changing the array leaves the lists alone.
	 */
	public Operand[] getSpatialOperands() {
		return spatial.toArray(new Operand[0]);
	}

	public Operand[] getComparisonOperands() {
		return comparison.toArray(new Operand[0]);
	}

	public Operand[] getLogicalOperands() {
		return logical.toArray(new Operand[0]);
	}

	public Operand[] getArithmeticOperands() {
		return arithmetic.toArray(new Operand[0]);
	}

	public Operand[] getFunctionOperands() {
		return functions.toArray(new Operand[0]);
	}

	public String toString() {
		return "spatial " + spatial + "\ncomparison " + comparison + "\nlogical " + logical + "\narithmetic " + arithmetic + "\nfunctions " + functions;
	}

	/**
	 * A function of the server's Filter_Capabilities; its element is ogc:Function with the name.
	 */
	public static class FunctionOperand implements Operand {
		/**
		 * The function's name as the server's text gives it.
		 */
		private String name;

		public FunctionOperand(String name) {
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

		/**
		 * Returns null rather than an empty array, so hasChildren is to be asked first.
		 */
		public Object[] getChildren() {
			return null;
		}

		public boolean isValidChild(Operand child) {
			return true;
		}
	}
}
