package igg.solbelor.extension.selection.filter.gui;

import igg.solbelor.extension.selection.filter.ComplexFilter;
import igg.solbelor.extension.selection.filter.Filter;
import igg.solbelor.extension.selection.filter.gui.dnd.TreeTransferHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

/**
 * Shows a filter as a tree of its member filters. A filter can be dragged onto a complex filter,
 * which takes it as its first member (see TreeTransferHandler).
 */
public class FilterPanel extends JPanel {

	private static final long serialVersionUID = 4207415391750921436L;

	protected JTree tree;
	protected DefaultTreeModel model;

	public FilterPanel() {
		super(new BorderLayout());
		model = new DefaultTreeModel(new ComplexFilter(null));
		tree = new JTree(model);
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.setDragEnabled(true);
		tree.setTransferHandler(new TreeTransferHandler());
		JScrollPane scroll = new JScrollPane(tree);
		scroll.setPreferredSize(new Dimension(260, 300));
		add(scroll, BorderLayout.CENTER);
	}

	/**
	 * @return the filter at the root of the tree
	 */
	public Filter getFilter() {
		return (Filter) model.getRoot();
	}

	/**
	 * Shows the filter as root of the tree, with all its members, and selects it.
	 */
	protected void setRootFilter(Filter filter) {
		model.setRoot(filter);
		for (int row = 0; row < tree.getRowCount(); row++)
			tree.expandRow(row);
		tree.setSelectionRow(0);
	}

	/**
	 * @return the selected filter, or null
	 */
	protected Filter getSelectedFilter() {
		return (Filter) tree.getLastSelectedPathComponent();
	}

	/**
	 * Shows the changes of the selected filter.
	 */
	public void refreshTree() {
		if (getSelectedFilter() != null)
			model.nodeChanged(getSelectedFilter());
	}
}
