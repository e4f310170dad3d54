/*
 * Contract for filter tree nodes: name, children, accepted child types.
 */
package jalsavan.wfs.filter.ops;

public interface Operand {

	String getOperationName();

	boolean hasChildren();

	Object[] getChildren();

	boolean isValidChild(Operand child);

}
