/*
 * A Geometry named "gml:Box" that accepts Geometry nodes as well as Expressions as valid children.
 */
package jalsavan.wfs.filter.ops;

public class Box extends Geometry {

	public Box() {
		super("gml:Box");
	}

	public Box(String coordinates) {
		super("gml:Box", coordinates);
	}

	@Override
	public boolean isValidChild(Operand child) {
		if (child instanceof Expression) {
			return true;
		}

		if (child instanceof Geometry) {
			return true;
		}

		return false;
	}

}
