/*
 * Models a named binary spatial node with a PropertyName Expression and a geometry child, by
 * default an Envelope with placeholder corners. getChildren returns both in that order, and
 * setExpression and setGeometry replace either one.
 */
package jalsavan.wfs.filter.ops.spatial;

import jalsavan.wfs.filter.ops.Envelope;
import jalsavan.wfs.filter.ops.Expression;
import jalsavan.wfs.filter.ops.Geometry;
import jalsavan.wfs.filter.ops.Operand;

public class BinarySpatialOperand implements Operand {

	private String operationName = null;
	private Operand child1 = new Expression("PropertyName");
	private Operand child2 = new Envelope();

	public BinarySpatialOperand(String operationName) {
		this.operationName = operationName;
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

	@Override
	public String getOperationName() {
		return operationName;
	}

	public void setExpression(Expression child1) {
		this.child1 = child1;
	}

	/**
	 * Any Geometry subclass fits this slot, for example Box or Envelope.
	 */
	public void setGeometry(Geometry child2) {
		this.child2 = child2;
	}

	@Override
	public boolean isValidChild(Operand child) {
		if (child instanceof Geometry) {
			return true;
		}
		if (child instanceof Expression) {
			return true;
		}
		return false;
	}
}
