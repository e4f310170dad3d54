/*
 * Base of the filter tree. Each filter is a mutable Swing tree node that keeps only a parent link,
 * and a Transferable that hands itself over for drag and drop under three data flavors. Subclasses
 * supply matching against a GML feature, XML reading and writing, and deep cloning.
 */
package igg.solbelor.extension.selection.filter;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

import ogc.gml.GmlFeature;

import org.jdom.Element;

public abstract class Filter
	implements MutableTreeNode,
	Transferable,
	Cloneable {

	private MutableTreeNode parent;

	@Override
	public void removeFromParent() {
		// The parent drops this node from its own children before the link is cleared; a node
		// without a parent is left untouched.
		if (parent != null) {
			parent.remove(this);
			parent = null;
		}
	}

	@Override
	public void setParent(MutableTreeNode newParent) {
		parent = newParent;
	}

	@Override
	public TreeNode getParent() {
		return parent;
	}

	public Filter(Filter parent) {
		this.parent = parent;
		// The static flavors are set up when the class is initialized, before any constructor
		// runs, so this array holds three non-null entries.
		flavors = new DataFlavor[] {filterFlavor, simpleFilterFlavor, complexFilterFlavor};
	}

	public abstract boolean matches(GmlFeature candidate);

	public abstract Element getXMLFilterElement();

	public abstract void setXMLFilterElement(Element filter);

	public static final DataFlavor filterFlavor = new DataFlavor(Filter.class, "Filter Type");

	public static final DataFlavor simpleFilterFlavor = new DataFlavor(SimpleFilter.class, "Simple Filter Type");

	public static final DataFlavor complexFilterFlavor = new DataFlavor(ComplexFilter.class, "Complex Filter Type");

	private DataFlavor flavors[];

	@Override
	public Object getTransferData(DataFlavor flavor)
		throws UnsupportedFlavorException,
	IOException {
		if (!isDataFlavorSupported(flavor)) {
			throw new UnsupportedFlavorException(flavor);
		}

		// The node itself is handed over, not a copy, so the receiver works on the same object.
		return this;
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return flavors;
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		for (DataFlavor f : flavors) {
			if (f.equals(flavor)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public abstract Filter clone();

}
