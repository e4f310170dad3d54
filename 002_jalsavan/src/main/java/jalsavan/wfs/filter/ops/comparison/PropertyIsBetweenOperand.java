/*
 * Models a range test node with three children in fixed order: the PropertyName expression, then a
 * LowerBoundary and an UpperBoundary. Each Boundary holds a placeholder Literal until its setter
 * replaces it.
 */
package jalsavan.wfs.filter.ops.comparison;

import jalsavan.wfs.filter.ops.Boundary;
import jalsavan.wfs.filter.ops.Expression;
import jalsavan.wfs.filter.ops.Operand;

public class PropertyIsBetweenOperand implements Operand {

	private String operationName = null;
	private Operand child1 = new Expression("PropertyName");
	private Operand child2 = new Boundary("LowerBoundary");
	private Operand child3 = new Boundary("UpperBoundary");

	public PropertyIsBetweenOperand(String operationName) {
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
		Object[] children = { child1, child2, child3 };
		return children;
	}

	/**
	 * Accepts both Expression and Boundary, because the first slot holds the property and the
	 * other two hold boundaries.
	 */
	public boolean isValidChild(Operand child) {
		if (child instanceof Expression) {
			return true;
		}

		if (child instanceof Boundary) {
			return true;
		}
		return false;
	}

	public void setPropertyExpression(Expression e) {
		child1 = e;
	}

	public void setLowerBoundary(Boundary b) {
		child2 = b;
	}

	public void setUpperBoundary(Boundary b) {
		child3 = b;
	}
}
