package jalsavan.wfs.filter.ops;

/**
 * Text leaf of a filter tree, such as a property name, a literal or a coordinate pair.
 */
public class Value implements OperandParameter {

	private String valueName = null;

	public Value(String valueName) {
		this.valueName = valueName;
	}

	public String getValueName() {
		return valueName;
	}

	public void setValueName(String valueName) {
		this.valueName = valueName;
	}

	public String toString() {
		return valueName;
	}

	public boolean hasChildren() {
		return false;
	}

	public OperandParameter[] getChildren() {
		return null;
	}
}
