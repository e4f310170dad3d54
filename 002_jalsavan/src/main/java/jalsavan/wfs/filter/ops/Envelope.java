/*
 * A Geometry named "gml:Envelope"; Geometry splits its coordinate string into two gml:pos corners,
 * and it also accepts Geometry children.
 */
package jalsavan.wfs.filter.ops;

public class Envelope extends Geometry {

	public Envelope() {
		super("gml:Envelope");
	}

	public Envelope(String coordinates) {
		super("gml:Envelope", coordinates);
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
