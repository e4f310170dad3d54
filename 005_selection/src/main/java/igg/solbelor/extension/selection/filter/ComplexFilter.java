/*
 * Combines member filters into one test on a GML feature, joined by AND or OR, optionally negated,
 * and optionally turned into a coloring rule that marks matching features instead of selecting
 * them. As a Swing tree node it exposes its members as its children, so editing the tree changes
 * what matches evaluates. The XML form nests each member's element inside a Filter element marked
 * simple=false. setXMLFilterElement rebuilds the members from that form, choosing SimpleFilter or
 * ComplexFilter for each child, and clone copies the whole subtree.
 */
package igg.solbelor.extension.selection.filter;

import solbelor.portrayal.j3d.Portrayal;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

import ogc.gml.GmlFeature;

import org.jdom.Element;

public class ComplexFilter
	extends Filter
	implements Cloneable {

	private Portrayal color;

	/**
	 * Ordered member filters; this order is the order in which matches evaluates them and the
	 * order in which they are written to XML.
	 */
	private Vector<Filter> member;

	private boolean logicAnd;

	private boolean invert;

	public ComplexFilter(Filter parent) {
		super(parent);
		member = new Vector<Filter>();
		logicAnd = true;
		invert = false;
		color = null;
	}

	@Override
	public Enumeration<Filter> children() {
		return member.elements();
	}

	@Override
	public boolean getAllowsChildren() {
		return true;
	}

	@Override
	public TreeNode getChildAt(int childIndex) {
		return member.get(childIndex);
	}

	@Override
	public int getChildCount() {
		return member.size();
	}

	@Override
	public int getIndex(TreeNode node) {
		return member.indexOf(node);
	}

	@Override
	public void insert(MutableTreeNode child, int index) {
		// Children that are not filters are ignored, as is an index past the end; the child's own
		// parent link is left as it is.
		if (child instanceof Filter && index <= getChildCount()) {
			member.insertElementAt((Filter) child, index);
		}
	}

	@Override
	public boolean isLeaf() {
		return false;
	}

	@Override
	public void remove(int index) {
		if (index >= 0 && index < getChildCount()) {
			member.removeElementAt(index);
		}
	}

	@Override
	public void remove(MutableTreeNode node) {
		// Vector.remove uses equals, which none of the shown filter classes override, so only that
		// exact node is removed.
		member.remove(node);
	}

	@Override
	public void setUserObject(Object arg0) {
	}

	@Override
	public boolean matches(GmlFeature candidate) {
		if (candidate == null) {
			return false;
		}

		// An empty group never matches, even when invert is set.
		if (member.isEmpty()) {
			return false;
		}

		// Starting from true for AND and false for OR makes the loop a plain conjunction or
		// disjunction. Every member is evaluated without a short cut, so nested coloring filters
		// still mark features after the result is settled.
		boolean result = logicAnd;

		for (Filter current : member) {
			if (logicAnd) {
				result &= current.matches(candidate);
			} else {
				result |= current.matches(candidate);
			}
		}

		if (invert) {
			result = !result;
		}

		// a coloring filter only marks the feature and does not select it
		if (color != null && result) {
			// Example: with invert set and a failing member, result becomes true, the feature gets
			// the portrayal and false is returned, so it is colored but left out of the selection.
			candidate.forceAppearance(color);
			return !result;
		}
		return result;
	}

	public Filter[] getMemberFilter() {
		Filter[] filter = new Filter[member.size()];
		member.toArray(filter);
		return filter;
	}

	public boolean addMemberFilter(Filter member) {
		return this.member.add(member);
	}

	public boolean removeMemberFilter(Filter member) {
		return this.member.remove(member);
	}

	public boolean isLogicAnd() {
		return logicAnd;
	}

	public void setLogicAnd(boolean logicAnd) {
		this.logicAnd = logicAnd;
	}

	public boolean isInvert() {
		return invert;
	}

	public void setInvert(boolean invert) {
		this.invert = invert;
	}

	@Override
	public Element getXMLFilterElement() {
		Element filter = new Element("Filter");
		filter.setAttribute("simple", "false");
		filter.setAttribute("NOT", Boolean.toString(invert));
		filter.setAttribute("AND", Boolean.toString(logicAnd));

		for (Filter current : member) {
			filter.addContent(current.getXMLFilterElement());
		}
		if (color != null) {
			filter.addContent(color.toXML());
		}
		return filter;
	}

	@Override
	public void setXMLFilterElement(Element filter) {
		Element part;
		// A missing NOT or AND attribute reads as false, which gives an OR group that is not
		// inverted.
		invert = Boolean.parseBoolean(filter.getAttributeValue("NOT"));
		logicAnd = Boolean.parseBoolean(filter.getAttributeValue("AND"));

		// Loaded members are appended after any existing ones. Each child is added with this as
		// its parent before it reads its own element.
		for (Object e : filter.getChildren("Filter")) {
			boolean simple = Boolean.parseBoolean(((Element) e).getAttributeValue("simple"));
			Filter f;
			if (simple) {
				f = new SimpleFilter(this);
			} else {
				f = new ComplexFilter(this);
			}
			addMemberFilter(f);
			f.setXMLFilterElement((Element) e);
		}

		// Color is cleared first, so an element without a Portrayal child leaves no coloring from
		// earlier state.
		color = null;
		if ( (part = filter.getChild("Portrayal")) != null) {
			color = new Portrayal();
			color.setFromXML(part);
		}
	}

	@Override
	public String toString() {
		String not = "";
		if (invert) {
			not = "!";
		}
		if (logicAnd) {
			return not + "[A&B&...]";
		} else {
			return not + "[A|B|...]";
		}
	}

	public Portrayal getColor() {
		return color;
	}

	public void setColor(Portrayal color) {
		this.color = color;
	}

	@Override
	public Filter clone() {
		// The copy shares the original's parent but is not added to it. Members are cloned
		// recursively and reparented to the copy, and the portrayal goes through its copy
		// constructor.
		ComplexFilter clon = new ComplexFilter((Filter) getParent());

		if (color != null) {
			clon.setColor(new Portrayal(color));
		}

		clon.invert = invert;
		clon.logicAnd = logicAnd;

		for (Filter filter : member) {
			Filter child = filter.clone();
			child.setParent(clon);
			clon.addMemberFilter(child);
		}

		return clon;
	}

}
