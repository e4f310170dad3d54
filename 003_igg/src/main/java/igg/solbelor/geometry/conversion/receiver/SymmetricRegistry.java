/*
 * Conversion receiver that stores each received result under its key by binding it in the
 * inherited registry.
 */
package igg.solbelor.geometry.conversion.receiver;

import igg.solbelor.geometry.conversion.ConversionReceiver;

public class SymmetricRegistry<KEY,VALUE>  extends igg.solbelor.registry.SymmetricRegistry<KEY, VALUE>implements ConversionReceiver<VALUE, KEY>{

	public void receive(VALUE result, KEY key) {		
		super.bind(key, result);
	}

}
