/*
 * Models a named node with a PropertyName Expression child and a Literal Expression child, which
 * getChildren returns in that order. The operation name comes from the caller, and the two setters
 * replace either child separately.
 */
package jalsavan.wfs.filter.ops.comparison;

import jalsavan.wfs.filter.ops.Expression;
import jalsavan.wfs.filter.ops.Operand;

public class PropertyIsLikeOperand implements Operand {

	private String operationName = null;
	private Operand child1 = new Expression("PropertyName");
	private Operand child2 = new Expression("Literal");

	public PropertyIsLikeOperand(String operationName) {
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
		Object[] children = { child1, child2 };
		return children;
	}

	/**
	 * Only Expression is accepted, which matches both slots.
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

	public void setLiteralExpression(Expression e) {
		child2 = e;
	}
}
