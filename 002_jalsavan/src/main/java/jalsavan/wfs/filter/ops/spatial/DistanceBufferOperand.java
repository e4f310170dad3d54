/*
 * Models a named distance-buffer node with three children in fixed order: a PropertyName
 * Expression, a geometry, and a Distance. The default geometry nests a gml:LinearRing inside a
 * gml:outerBoundaryIs inside a gml:Polygon, and the ring's placeholder coordinates split at the
 * comma into two gml:pos expressions.
 */
package jalsavan.wfs.filter.ops.spatial;

import jalsavan.wfs.filter.ops.Distance;
import jalsavan.wfs.filter.ops.Expression;
import jalsavan.wfs.filter.ops.Geometry;
import jalsavan.wfs.filter.ops.Operand;

public class DistanceBufferOperand implements Operand {

	private String operationName = null;
	private Operand child1 = new Expression("PropertyName");
	/**
	 * Both outer levels use the single-child constructor, so their second slot stays the default
	 * gml:pos placeholder.
	 */
	private Operand child2 = new Geometry("gml:Polygon", new Geometry(
			"gml:outerBoundaryIs", new Geometry("gml:LinearRing",
					"change me, change me")));
	/**
	 * Defaults to units "meter" with a placeholder Value.
	 */
	private Operand child3 = new Distance();

	public DistanceBufferOperand(String operationName) {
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

	public void setExpression(Expression child1) {
		this.child1 = child1;
	}

	public void setGeometry(Geometry child2) {
		this.child2 = child2;
	}

	public void setDistance(Distance child3) {
		this.child3 = child3;
	}

	@Override
	public boolean isValidChild(Operand child) {
		if (child instanceof Geometry) {
			return true;
		}
		if (child instanceof Expression) {
			return true;
		}
		if (child instanceof Distance) {
			return true;
		}
		return false;
	}
}
