/*
 * Tests one GML feature against one condition: its local name must equal featureName and, if an
 * attribute name is set, the value found for it must either fully match regularExpression or stand
 * in the relation chosen by compareOption to comparator. The value comes from the feature's typed
 * attribute of that name; failing that, fetchValueByPath walks a dotted path through its Data
 * children. setAttributeName keeps the split path in step with the name. The XML form records
 * either a RegEx or a CompareOption with a typed Comparator, and setXMLFilterElement restores the
 * comparator's type from that record.
 */
package igg.solbelor.extension.selection.filter;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.regex.Pattern;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

import ogc.gml.Data;
import ogc.gml.GmlFeature;

import org.jdom.DataConversionException;
import org.jdom.Element;

public class SimpleFilter
	extends Filter {

	private String featureName;

	private String attributeName;

	/**
	 * attributeName split at dots, so "address.street" gives address and street; null when there
	 * is no attribute name.
	 */
	private String[] attributeNameParts;

	private Pattern regularExpression;

	private Comparable comparator;

	/**
	 * Values 0 to 5 stand for <, <=, ==, >=, >, != as in toString; -1 or any other value makes the
	 * comparison fail.
	 */
	private int compareOption = -1;

	public SimpleFilter(Filter parent) {
		super(parent);
	}

	@Override
	public boolean matches(GmlFeature candidate) {
		// Both names are compared after trimming.
		if (!candidate.getLocalName().trim().equals(featureName.trim())) {
			return false;
		}

		// Without an attribute, every feature of the named type matches.
		if (attributeName == null) {
			return true;
		}

		Object value;

		if ( (value = candidate.getTypedAttributeValue(attributeName)) == null) {

			Iterator children = candidate.getChildren();

			// Children are tried in order, and the first non-null value found wins.
			while (children.hasNext() && value == null) {
				Object child = children.next();

				if (child instanceof Data) {
					value = fetchValueByPath((Data) child, 0);
				}
			}
		}

		if (value == null) {
			return false;
		}

		// A regular expression takes precedence over any comparator and must match the whole value
		// text.
		if (regularExpression != null) {
			return regularExpression.matcher(value.toString()).matches();
		}

		if (comparator != null && compareOption >= 0 && compareOption < 6) {
			int result;

			// Text values are parsed to the comparator's numeric type; text that does not parse is
			// no match.
			if (comparator instanceof Number) {
				Number numberValue;

				if (!(value instanceof Number)) {
					if (comparator instanceof Short) {
						try {
							numberValue = Short.parseShort(value.toString().trim());
						} catch (NumberFormatException dnfe) {
							return false;
						}
					} else if (comparator instanceof Integer) {
						try {
							numberValue = Integer.parseInt(value.toString().trim());
						} catch (NumberFormatException dnfe) {
							return false;
						}
					} else if (comparator instanceof Float) {
						try {
							numberValue = Float.parseFloat(value.toString().trim());
						} catch (NumberFormatException dnfe) {
							return false;
						}
					} else {
						try {
							numberValue = Double.parseDouble(value.toString());
						} catch (NumberFormatException dnfe2) {
							return false;
						}
					}
				} else {
					numberValue = (Number) value;

					// Numbers are narrowed or widened to the comparator's type before comparing:
					// with an Integer comparator 10, a Double 10.7 becomes 10 and compares equal.
					if (comparator instanceof Short && !(numberValue instanceof Short)) {
						numberValue = numberValue.shortValue();
					}

					if (comparator instanceof Integer && !(numberValue instanceof Integer)) {
						numberValue = numberValue.intValue();
					}

					if (comparator instanceof Float && !(numberValue instanceof Float)) {
						numberValue = numberValue.floatValue();
					}

					if (comparator instanceof Double && !(numberValue instanceof Double)) {
						numberValue = numberValue.doubleValue();
					}
				}

				if (numberValue == null) {
					return false;
				}
				result = comparator.compareTo(numberValue);
			} else if (comparator instanceof HouseNumber) {
				// Text that is no house number never matches, as with the numbers above.
				try {
					if (value instanceof Number) {
						result = comparator.compareTo(new HouseNumber((Number) value));
					} else if (value instanceof String) {
						result = comparator.compareTo(new HouseNumber(((String) value).trim()));
					} else {
						result = comparator.compareTo(new HouseNumber(value.toString().trim()));
					}
				} catch (NumberFormatException nfe) {
					return false;
				}
			} else {
				// Any other comparator sees the value's text, so a String comparator compares
				// lexically: comparator "9" against value "10" gives a positive result, and option
				// 0 matches.
				result = comparator.compareTo(value.toString());
			}

			// result is comparator against value, so its sign is reversed and a positive result
			// means the value is smaller. Comparator 10 and value 7 satisfy < (0), <= (1) and !=
			// (5). Equality satisfies <=, == and >=, and a negative result, where the value is
			// larger, satisfies >=, > and !=.
			if (result > 0 && (compareOption == 0 || compareOption == 1 || compareOption == 5)) {
				return true;
			}

			else if (result == 0 && (compareOption == 1 || compareOption == 2 || compareOption == 3)) {
				return true;
			}

			else if (result < 0 && (compareOption == 3 || compareOption == 4 || compareOption == 5)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Walks attributeNameParts from stage on and returns null when this node's name is not the
	 * part for its stage. For "a.b", a Data node named a first offers its typed attribute b, then
	 * its typed value if it is a leaf, and otherwise the typed value of its first child named b. A
	 * single-part name returns the value of the node with that name.
	 */
	private Object fetchValueByPath(Data node, int stage) {

		if (!node.getLocalName().equals(attributeNameParts[stage].trim())) {
			return null;
		}

		// At the next-to-last part, the last part may name an attribute of this node instead of a
		// child.
		if (stage == attributeNameParts.length - 2) {
			Object value = node.getTypedAttributeValue(attributeNameParts[stage + 1]);
			if (value != null) {
				return value;
			}
		}

		// A leaf returns its value even if path parts remain, and so does the node of the last part.
		if (node.isDataLeaf() || stage == attributeNameParts.length - 1) {
			return node.getTypedValue();
		}

		if (node.hasChildren()) {
			Iterator children = node.getChildren();
			while (children.hasNext()) {
				Object child = children.next();

				// Only the first child with the next part's name is followed; if its branch yields
				// null, the search stops there.
				if (child instanceof Data
					&& ((Data) child).getLocalName().
					equals(attributeNameParts[stage + 1].trim())) {
					if (stage < attributeNameParts.length - 1) {
						return fetchValueByPath( (Data) child, stage + 1);
					}
					return ( (Data) child).getTypedValue();
				}
			}
		}
		return null;
	}

	public String getFeatureName() {
		return featureName;
	}

	public void setFeatureName(String featureName) {
		this.featureName = featureName;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
		if (attributeName != null) {
			attributeNameParts = attributeName.split("\\.");
		} else {
			attributeNameParts = null;
		}
	}

	public Pattern getRegularExpression() {
		return regularExpression;
	}

	public void setRegularExpression(Pattern regularExpression) {
		this.regularExpression = regularExpression;
	}

	public Comparable getComparator() {
		return comparator;
	}

	public void setComparator(Comparable comparator) {
		this.comparator = comparator;
	}

	public int getCompareOption() {
		return compareOption;
	}

	public void setCompareOption(int compareOption) {
		this.compareOption = compareOption;
	}

	@Override
	public Element getXMLFilterElement() {
		Element filter = new Element("Filter"), part;
		filter.setAttribute("simple", "true");

		filter.addContent(part = new Element("FeatureTyp"));
		part.setText(getFeatureName());

		filter.addContent(part = new Element("AttributeName"));
		part.setText(getAttributeName());

		// XML holds either a regular expression or a comparison: RegEx is written alone, otherwise
		// option and comparator.
		if (getRegularExpression() == null) {
			filter.addContent(part = new Element("CompareOption"));
			part.setText(String.valueOf(getCompareOption()));
			filter.addContent(part = new Element("Comparator"));

			// Without a comparator the element stays empty and without typ.
			if (getComparator() != null) {
				part.setText(getComparator().toString());
				// The comparator's class name lets the reader rebuild its type; Double, Float,
				// Integer, Short and HouseNumber are restored, anything else comes back as String.
				part.setAttribute("typ", getComparator().getClass().getCanonicalName());
			}
		} else {

			filter.addContent(part = new Element("RegEx"));
			part.setText(getRegularExpression().pattern());
		}

		return filter;
	}

	@Override
	public void setXMLFilterElement(Element filter) {
		// Acts only on an element named Filter with simple="true"; other elements leave the filter
		// unchanged. A malformed number or simple attribute is printed and stops loading, keeping
		// the fields already set.
		try {
			if (filter.getName().equals("Filter")) {
				if (filter.getAttribute("simple") != null && filter.getAttribute("simple").getBooleanValue()) {
					setFeatureName(filter.getChildText("FeatureTyp"));

					// An empty AttributeName means none, so the filter matches every feature of
					// its type.
					if (filter.getChildText("AttributeName").length() < 1) {
						setAttributeName(null);
					} else {
						setAttributeName(filter.getChildText("AttributeName"));
					}

					if (filter.getChildText("RegEx") != null) {
						setRegularExpression(Pattern.compile(filter.getChildText("RegEx")));
						setCompareOption( -1);

						// The option is set to -1 and the comparator to an empty string, so only
						// the pattern decides.
						setComparator("");
					} else {
						setCompareOption(Integer.parseInt(filter.getChildTextTrim("CompareOption")));
						String typ = filter.getChild("Comparator").getAttributeValue("typ");
						// A missing typ attribute means the comparator was written empty, so it is
						// restored as null and the comparison never matches.
						if (typ == null) {
							setComparator(null);
						} else if (typ.equalsIgnoreCase(Double.class.getCanonicalName())) {
							setComparator(Double.parseDouble(filter.getChildText("Comparator")));
						} else if (typ.equalsIgnoreCase(Integer.class.getCanonicalName())) {
							setComparator(Integer.parseInt(filter.getChildTextTrim("Comparator")));
						} else if (typ.equalsIgnoreCase(Float.class.getCanonicalName())) {
							setComparator(Float.parseFloat(filter.getChildText("Comparator")));
						} else if (typ.equalsIgnoreCase(Short.class.getCanonicalName())) {
							setComparator(Short.parseShort(filter.getChildTextTrim("Comparator")));
						} else if (typ.equalsIgnoreCase(HouseNumber.class.getCanonicalName())) {
							setComparator(new HouseNumber(filter.getChildTextTrim("Comparator")));
						} else {
							setComparator(filter.getChildText("Comparator"));
						}

						setRegularExpression(null);
					}
				}
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (DataConversionException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		if (attributeName == null) {
			return new StringBuilder("any").append(featureName).toString();
		}
		if (regularExpression != null) {
			return new StringBuilder(String.valueOf(featureName)).append("::").append(attributeName).append(".matches(").append(regularExpression.pattern()).append(")").toString();
		}
		// compareOption is shifted by one, so -1 shows as "?".
		String[] co = {"?", "<", "<=", "==", ">=", ">", "!="};
		return new StringBuilder(String.valueOf(featureName)).append("::").append(attributeName).append(" ").append(co[compareOption + 1]).append(" ").append(comparator).toString();
	}

	/**
	 * As a leaf this filter reports no children and ignores edits to them.
	 */
	@Override
	public void insert(MutableTreeNode child, int index) {
	}

	@Override
	public void remove(int index) {
	}

	@Override
	public void remove(MutableTreeNode node) {
	}

	@Override
	public void setUserObject(Object object) {
	}

	@Override
	public Enumeration children() {
		// Returns null rather than an empty enumeration.
		return null;
	}

	@Override
	public boolean getAllowsChildren() {
		return false;
	}

	@Override
	public TreeNode getChildAt(int arg0) {
		return null;
	}

	@Override
	public int getChildCount() {
		return 0;
	}

	@Override
	public int getIndex(TreeNode arg0) {
		return -1;
	}

	@Override
	public boolean isLeaf() {
		return true;
	}

	@Override
	public Filter clone() {
		// The copy has the same parent and shares the comparator object; the pattern is recompiled
		// and the name parts are copied into a new array.
		SimpleFilter clon = new SimpleFilter((Filter) getParent());

		if (attributeName != null) {
			clon.attributeName = attributeName.toString();
		}

		clon.comparator = comparator;
		clon.compareOption = compareOption;

		if (featureName != null) {
			clon.featureName = featureName.toString();
		}

		if (regularExpression != null) {
			clon.regularExpression = Pattern.compile(regularExpression.pattern());
		}
		clon.compareOption = compareOption;

		if (attributeNameParts != null) {
			clon.attributeNameParts = new String[attributeNameParts.length];
			for (int i = 0; i < clon.attributeNameParts.length; i++) {
				clon.attributeNameParts[i] = attributeNameParts[i].toString();
			}
		}
		return clon;
	}

}
