/*
 * Models a named logical node with no children of its own. isValidChild accepts any Operand, and
 * canHaveAsChild rejects every one.
 */
package jalsavan.wfs.filter.ops.logical;

import jalsavan.wfs.filter.ops.Operand;
import jalsavan.wfs.filter.ops.OperandParameter;

public class UnaryLogicOperand implements Operand {

	private String operationName = null;

	public UnaryLogicOperand(String operationName) {
		this.operationName = operationName;
	}

	@Override
	public String getOperationName() {
		return operationName;
	}

	public String toString() {
		return operationName;
	}

	public boolean hasChildren() {
		return false;
	}

	/**
	 * Returns null rather than an empty array, so callers must check hasChildren first.
	 */
	public OperandParameter[] getChildren() {
		return null;
	}

	public boolean canHaveAsChild(Operand possibleChild) {
		return false;
	}

	@Override
	public boolean isValidChild(Operand child) {
		return true;
	}
}
