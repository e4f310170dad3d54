/*
 * Contract for value-level tree nodes that may carry OperandParameter children.
 */
package jalsavan.wfs.filter.ops;

public interface OperandParameter {

	boolean hasChildren();

	OperandParameter[] getChildren();

}
