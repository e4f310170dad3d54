/*
 * Models a distance node with a units attribute, "meter" by default, and one Value child. toString
 * renders the units as a quoted attribute: units "km" gives Distance units="km".
 */
package jalsavan.wfs.filter.ops;

public class Distance implements Operand {

	private String units = "meter";
	/**
	 * Stays a placeholder unless the two-argument constructor replaces it.
	 */
	private OperandParameter value = new Value("type distance");

	public Distance() {

	}

	public Distance(String units) {
		this.units = units;
	}

	public Distance(String units, String value) {
		this.units = units;
		this.value = new Value(value);
	}

	public String toString() {
		return new StringBuilder("Distance units=\"").append(units)
				.append("\"").toString();
	}

	public boolean hasChildren() {
		return true;
	}

	public OperandParameter[] getChildren() {
		OperandParameter[] children = { value };
		return children;
	}

	@Override
	public String getOperationName() {
		return "Distance";
	}

	@Override
	public boolean isValidChild(Operand child) {
		if (child instanceof Value) {
			return true;
		}
		return false;
	}
}
