package jalsavan.wfs;

import jalsavan.wfs.filter.ops.Operand;

/**
 * The filter tree of the older filter editor: the tree of the newer one, on the lists and the
 * XML view of this package.
 */
public class DynamicTreePanel extends solbelor.plugin.importer.webservice.filter.DynamicTreePanel {

	private static final long serialVersionUID = 1L;

	private FilterGenerationGUI controller;

	public DynamicTreePanel(FilterGenerationGUI controller) {
		super(null);
		this.controller = controller;
	}

	protected Operand getSelectedOperand() {
		return controller.lists.getSelectedOperand();
	}

	protected Operand getFunctionOperandByName(String name) {
		return controller.lists.getFunctionOperandByName(name);
	}

	protected Operand[][] getListOperands() {
		return new Operand[][] { controller.lists.getSpatialListOperands(), controller.lists.getComparisonListOperands(),
				controller.lists.getLogicalListOperands(), controller.lists.getArithmeticListOperands() };
	}

	protected void setText(String text) {
		controller.xmlPanel.setText(text);
	}
}
