/*
 * Models a named boundary node whose one child is an Expression, by default a "Literal" with
 * placeholder text. getChildren wraps that child in a new one-element array on each call.
 */
package jalsavan.wfs.filter.ops;

public class Boundary implements Operand {

	private String name = null;
	private Operand child1 = new Expression("Literal", "change me");

	public Boundary(String name) {
		this.name = name;
	}

	public Boundary(String name, Expression literal) {
		this.name = name;
		this.child1 = literal;
	}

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
		Operand[] children = { child1 };
		return children;
	}

	public boolean isValidChild(Operand child) {
		if (child instanceof Expression) {
			return true;
		}
		return false;
	}
}
