package solbelor.plugin.importer.webservice.filter;

import jalsavan.wfs.Capabilities;
import jalsavan.wfs.filter.ops.Distance;
import jalsavan.wfs.filter.ops.Expression;
import jalsavan.wfs.filter.ops.Operand;
import jalsavan.wfs.filter.ops.Value;
import jalsavan.wfs.filter.ops.logical.BinaryLogicOperand;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The filter as a tree below its ogc:Filter root. An operator picked in the ListsPanel is added
 * below the selected node with its default operands; values are edited in place. After each
 * change the tree is written as filter XML into the XMLPanel.
 */
public class DynamicTreePanel extends JPanel implements ActionListener {

	private static final long serialVersionUID = 1L;

	public static final String ADD_COMMAND = "add";
	static final String REMOVE_COMMAND = "remove";
	static final String CLEAR_COMMAND = "clear";

	private static final String GML = "http://www.opengis.net/gml";

	private FilterGenerationGUI controller;

	public DynamicTree treePanel;

	public DynamicTreePanel(FilterGenerationGUI controller) {
		super(new BorderLayout());
		this.controller = controller;
		treePanel = new DynamicTree();
		add(treePanel, BorderLayout.CENTER);
		JPanel buttons = new JPanel(new GridLayout(1, 0));
		for (String command : new String[] { ADD_COMMAND, REMOVE_COMMAND, CLEAR_COMMAND }) {
			JButton button = new JButton(command);
			button.setActionCommand(command);
			button.addActionListener(this);
			buttons.add(button);
		}
		add(buttons, BorderLayout.SOUTH);
		setBorder(BorderFactory.createTitledBorder("Filter Tree"));
	}

	/**
	 * ADD_COMMAND adds the operand last picked in the lists below the selected node (the root
	 * takes one); a node that does not take it gets nothing, with a beep.
	 */
	public void actionPerformed(ActionEvent event) {
		if (event.getActionCommand().equals(ADD_COMMAND)) {
			Operand operand = getSelectedOperand();
			if (operand == null || !treePanel.addOperand(operand)) {
				Toolkit.getDefaultToolkit().beep();
				return;
			}
		} else if (event.getActionCommand().equals(REMOVE_COMMAND))
			treePanel.removeCurrentNode();
		else if (event.getActionCommand().equals(CLEAR_COMMAND))
			treePanel.clear();
		setText(getFilterText());
	}

	/**
	 * Rebuilds the tree from a filter document; elements are mapped back to the operands of the
	 * lists by name.
	 */
	public void importDoc(Document doc) {
		treePanel.clear();
		for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				treePanel.root.add(node((Element) n));
		treePanel.model.reload();
		treePanel.expandAll();
	}

	private DefaultMutableTreeNode node(Element e) {
		String name = GML.equals(e.getNamespaceURI()) ? "gml:" + e.getLocalName() : e.getLocalName();
		DefaultMutableTreeNode node = new DefaultMutableTreeNode();
		boolean leaf = true;
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element) {
				node.add(node((Element) n));
				leaf = false;
			}
		if (leaf)
			node.add(new DefaultMutableTreeNode(new Value(e.getTextContent().trim())));
		node.setUserObject(operand(name, e, leaf));
		return node;
	}

	private Operand operand(String name, Element e, boolean leaf) {
		if (name.equals("Function")) {
			Operand function = getFunctionOperandByName(e.getAttribute("name"));
			return function != null ? function : new Capabilities.FunctionOperand(e.getAttribute("name"));
		}
		if (name.equals("Distance"))
			return new Distance(e.getAttribute("units"));
		for (Operand[] operands : getListOperands())
			for (Operand operand : operands)
				if (operand.getOperationName().equals(name))
					return operand;
		// any other element holds a text, or takes any children as a logic operand does
		return leaf ? new Expression(name) : new BinaryLogicOperand(name);
	}

	/*
	 * The lists and the XML view of the editor; the older editor's tree serves its own.
	 */
	protected Operand getSelectedOperand() {
		return controller.lists.getSelectedOperand();
	}

	protected Operand getFunctionOperandByName(String name) {
		return controller.lists.getFunctionOperandByName(name);
	}

	/**
	 * @return the operands of the spatial, comparison, logical and arithmetic lists
	 */
	protected Operand[][] getListOperands() {
		return new Operand[][] { controller.lists.getSpatialListOperands(), controller.lists.getComparisonListOperands(),
				controller.lists.getLogicalListOperands(), controller.lists.getArithmeticListOperands() };
	}

	protected void setText(String text) {
		controller.xmlPanel.setText(text);
	}

	/**
	 * @return the tree as an ogc:Filter; an operand's element is named by the first word of its
	 *         text, with the ogc prefix unless it has one
	 */
	String getFilterText() {
		StringBuilder s = new StringBuilder("<ogc:Filter xmlns:ogc=\"http://www.opengis.net/ogc\" xmlns:gml=\"" + GML + "\">\n");
		for (int i = 0; i < treePanel.root.getChildCount(); i++)
			write((DefaultMutableTreeNode) treePanel.root.getChildAt(i), s, "  ");
		return s.append("</ogc:Filter>").toString();
	}

	/**
	 * Writes the node indented, an operand of values on one line.
	 */
	private void write(DefaultMutableTreeNode node, StringBuilder s, String indent) {
		Object o = node.getUserObject();
		if (!(o instanceof Operand)) {
			s.append(String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;"));
			return;
		}
		String open = o.toString(), name = open.split(" ")[0];
		if (name.indexOf(':') < 0) {
			open = "ogc:" + open;
			name = "ogc:" + name;
		}
		if (name.equals("ogc:PropertyIsLike"))
			open += " wildCard=\"*\" singleChar=\"?\" escape=\"!\"";
		boolean values = node.getChildCount() > 0 && !(((DefaultMutableTreeNode) node.getFirstChild()).getUserObject() instanceof Operand);
		s.append(indent).append('<').append(open).append(values ? ">" : ">\n");
		for (int i = 0; i < node.getChildCount(); i++)
			write((DefaultMutableTreeNode) node.getChildAt(i), s, indent + "  ");
		s.append(values ? "" : indent).append("</").append(name).append(">\n");
	}

	/**
	 * The JTree of the filter; only values can be edited.
	 */
	public class DynamicTree extends JScrollPane {
		private static final long serialVersionUID = 1L;

		DefaultMutableTreeNode root = new DefaultMutableTreeNode("Filter");

		DefaultTreeModel model = new DefaultTreeModel(root) {
			private static final long serialVersionUID = 1L;

			public void valueForPathChanged(TreePath path, Object newValue) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
				((Value) node.getUserObject()).setValueName(newValue.toString());
				nodeChanged(node);
				setText(getFilterText());
			}
		};

		JTree tree = new JTree(model) {
			private static final long serialVersionUID = 1L;

			public boolean isPathEditable(TreePath path) {
				return ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject() instanceof Value;
			}
		};

		DynamicTree() {
			tree.setEditable(true);
			tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
			setViewportView(tree);
		}

		public void clear() {
			root.removeAllChildren();
			model.reload();
		}

		void removeCurrentNode() {
			TreePath path = tree.getSelectionPath();
			if (path != null && path.getPathCount() > 1)
				model.removeNodeFromParent((DefaultMutableTreeNode) path.getLastPathComponent());
		}

		/**
		 * @return false if the selected node (or else the root) does not take the operand
		 */
		boolean addOperand(Operand operand) {
			TreePath path = tree.getSelectionPath();
			DefaultMutableTreeNode parent = path == null ? root : (DefaultMutableTreeNode) path.getLastPathComponent();
			Object o = parent.getUserObject();
			if (parent == root ? root.getChildCount() > 0 : !(o instanceof Operand) || !((Operand) o).isValidChild(operand))
				return false;
			DefaultMutableTreeNode node = expand(operand);
			model.insertNodeInto(node, parent, parent.getChildCount());
			for (int i = tree.getRowForPath(new TreePath(parent.getPath())); i < tree.getRowCount(); i++)
				tree.expandRow(i);
			return true;
		}

		/**
		 * A node of the operand with its default operands below; each value gets a copy of its
		 * own, so that editing one changes no other node.
		 */
		private DefaultMutableTreeNode expand(Object operand) {
			if (operand instanceof Value)
				return new DefaultMutableTreeNode(new Value(((Value) operand).getValueName()));
			DefaultMutableTreeNode node = new DefaultMutableTreeNode(operand);
			if (operand instanceof Operand && ((Operand) operand).hasChildren())
				for (Object child : ((Operand) operand).getChildren())
					node.add(expand(child));
			return node;
		}

		void expandAll() {
			for (int i = 0; i < tree.getRowCount(); i++)
				tree.expandRow(i);
		}
	}
}
