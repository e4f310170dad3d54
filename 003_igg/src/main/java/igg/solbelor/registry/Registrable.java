/*
 * Supplies a comparable key and its value, which Registry.bind registers together.
 */
package igg.solbelor.registry;

public interface Registrable<KEY extends Comparable<KEY>, VALUE> {

	public KEY getKey();
	
	public VALUE getValue();

}
