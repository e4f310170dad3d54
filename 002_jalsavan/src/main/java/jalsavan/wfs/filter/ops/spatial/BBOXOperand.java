/*
 * Models the BBOX spatial node, whose name is fixed as "BBOX". It has two children: a PropertyName
 * Expression with placeholder text and an Envelope whose two gml:pos corners come from a
 * comma-separated corner string.
 */
package jalsavan.wfs.filter.ops.spatial;

import jalsavan.wfs.filter.ops.Envelope;
import jalsavan.wfs.filter.ops.Expression;
import jalsavan.wfs.filter.ops.Geometry;
import jalsavan.wfs.filter.ops.Operand;

public class BBOXOperand implements Operand {

	private String name = "BBOX";
	private Operand child1 = new Expression("PropertyName", "change me");
	private Operand child2 = new Envelope();

	public BBOXOperand(String bboxCorners) {
		// With null the default Envelope keeps its placeholder corners. A non-null string with no
		// comma makes Geometry's constructor throw.
		if (bboxCorners != null) {
			child2 = new Envelope(bboxCorners);
		}
	}

	@Override
	public String getOperationName() {
		return name;
	}

	public String toString() {
		return name;
	}

	public boolean hasChildren() {
		return true;
	}

	public Object[] getChildren() {
		Object[] children = { child1, child2 };
		return children;
	}

	public boolean canHaveAsChild(Operand possibleChild) {
		return false;
	}

	@Override
	public boolean isValidChild(Operand child) {
		if (child instanceof Geometry) {
			return true;
		}

		if (child instanceof Expression) {
			return true;
		}

		if (child instanceof Geometry) {
			return true;
		}

		return false;

	}

	/**
	 * Builds a new Envelope, so the same first-comma split and no-comma failure apply.
	 */
	public void setBoxCoordinates(String coordinates) {
		child2 = new Envelope(coordinates);
	}

}
