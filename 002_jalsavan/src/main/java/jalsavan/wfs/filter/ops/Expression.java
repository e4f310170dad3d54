/*
 * Models a named expression node, such as PropertyName or Literal, with one Value child that
 * carries its text. getChildren returns that Value as the only child.
 */
package jalsavan.wfs.filter.ops;

public class Expression implements Operand {

	private String expressionName = null;
	private Value value = new Value("change me");

	public Expression(String expressionName) {
		this.expressionName = expressionName;
	}

	public Expression(String expressionName, String valueName) {
		this.expressionName = expressionName;
		// Renames the Value made by the field initializer rather than building a new one, so the
		// placeholder text is overwritten.
		this.value.setValueName(valueName);
	}

	@Override
	public boolean hasChildren() {
		return true;
	}

	@Override
	public Object[] getChildren() {
		OperandParameter[] children = { value };
		return children;
	}

	public String toString() {
		return expressionName;
	}

	@Override
	public String getOperationName() {
		return expressionName;
	}

	@Override
	public boolean isValidChild(Operand child) {
		if (child instanceof Value) {
			return true;
		}
		return false;
	}
}
