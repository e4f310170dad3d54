/*
 * Callback that takes one converted result together with its source key.
 */
package igg.solbelor.geometry.conversion;

public interface ConversionReceiver<CONVERTED,KEY>{

	public void receive(CONVERTED result,KEY key);
	
}
