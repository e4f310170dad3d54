/*
 * Models a null test node whose single child is a PropertyName Expression, which
 * setPropertyExpression can replace. getChildren returns it in a one-element array.
 */
package jalsavan.wfs.filter.ops.comparison;

import jalsavan.wfs.filter.ops.Expression;
import jalsavan.wfs.filter.ops.Operand;

public class PropertyIsNullOperand implements Operand {

	private String operationName = null;
	private Operand child1 = new Expression("PropertyName");

	public PropertyIsNullOperand(String operationName) {
		this.operationName = operationName;
	}

	public String getOperationName() {
		return operationName;
	}

	public String toString() {
		return operationName;
	}

	public boolean hasChildren() {
		return true;
	}

	public Object[] getChildren() {
		Object[] children = { child1 };
		return children;
	}

	/**
	 * Only Expression is accepted, since the one slot holds the property expression.
	 */
	public boolean isValidChild(Operand child) {
		if (child instanceof Expression) {
			return true;
		}
		return false;
	}

	public void setPropertyExpression(Expression e) {
		child1 = e;
	}

}
