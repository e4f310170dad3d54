/*
 * Models a named logical node with no children of its own. isValidChild accepts any Operand.
 */
package jalsavan.wfs.filter.ops.logical;

import jalsavan.wfs.filter.ops.Operand;
import jalsavan.wfs.filter.ops.OperandParameter;

public class BinaryLogicOperand implements Operand {

	private String operationName = null;

	public BinaryLogicOperand(String operationName) {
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

	@Override
	public boolean isValidChild(Operand child) {
		return true;
	}

}
