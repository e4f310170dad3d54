/*
 * Models a named GML geometry node with two child slots, by default two gml:pos Expressions with
 * placeholder text. Subclasses fix the name. getChildren returns both slots, so after the
 * single-child constructor child2 is still the default placeholder.
 */
package jalsavan.wfs.filter.ops;

public class Geometry implements Operand {

	private String name = null;
	private Operand child1 = new Expression("gml:pos", "change me");
	private Operand child2 = new Expression("gml:pos", "change me");

	public Geometry(String name) {
		this.name = name;
	}

	public Geometry(String name, String coordinates) {
		this.name = name;
		// Both halves split at the first comma: "1,2,3" gives "1" and "2,3". Without a comma,
		// indexOf returns -1 and substring throws, and a null string throws too.
		child1 = new Expression("gml:pos", coordinates.substring(0, coordinates.indexOf(",")));// TODO:
																								// validate
																								// coordinates
		child2 = new Expression("gml:pos", coordinates.substring(coordinates.indexOf(",") + 1, coordinates.length()));
	}

	public Geometry(String name, Geometry child) {
		this.name = name;
		child1 = child;
	}

	public Geometry(String name, Geometry child1, Geometry child2) {
		this.name = name;
		this.child1 = child1;
		this.child2 = child2;
	}

	public String toString() {
		return name;
	}

	@Override
	public boolean hasChildren() {
		return true;
	}

	@Override
	public Object[] getChildren() {
		Object[] children = { child1, child2 };
		return children;
	}

	@Override
	public String getOperationName() {
		return name;
	}

	@Override
	public boolean isValidChild(Operand child) {
		if (child instanceof Expression) {
			return true;
		}
		return false;
	}

}
