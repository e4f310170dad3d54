package igg.solbelor.registry;

import java.util.WeakHashMap;

/**
 * Keeps a reverse value-to-key map next to the forward one, so values can be looked up or unbound
 * as well. Both maps are weak hash maps, and every method that changes one also updates the other.
 */
public class SymmetricRegistry<KEY, VALUE> implements RegistryInterface<KEY, VALUE> {

	private WeakHashMap<KEY, VALUE> catalogue;
	private WeakHashMap<VALUE, KEY> symetricCatalogue;
	
	public SymmetricRegistry(){
		catalogue = new WeakHashMap<KEY, VALUE>();
		symetricCatalogue = new WeakHashMap<VALUE, KEY>();
		
	}
	
	@Override
	public VALUE lookup(KEY key) {
		return catalogue.get(key);
	}

	/** 
	 * register elements in the binding attributes.
	 * 
	 * @param key the elements key to register
	 * @param element the elements to register.
	 * @return true if successful otherwise false
	 */
	@Override
	public boolean bind(KEY key, VALUE element){
		// Only the key is checked. If element is already bound under another key, the reverse map
		// is repointed to this key and the old forward entry stays.
		if(!catalogue.containsKey(key)) {
			catalogue.put(key, element);
			symetricCatalogue.put(element, key);
			return true;
		}
		return false;
	}

	
	/**
	 * replace the bind ligament for the given key by the provided 
	 * binding attribute values.
	 * 
	 * @param key the binding identifier.
	 * @param value the binding attribute value
	 */
	@Override
	public void rebind(KEY key, VALUE value) {
		// The old value's reverse entry is dropped first, so lookupSym cannot still reach key
		// through a value no longer bound to it.
		if(catalogue.containsKey(key)){
			VALUE oldValue = catalogue.remove(key); 
			symetricCatalogue.remove(oldValue);
		}
		catalogue.put(key, value);
		symetricCatalogue.put(value, key);
	}

	/**
	 * removes a binding from the symbol table.
	 * 
	 * @param key the binding identifier
	 * @return the erased binding attribute value
	 */
	@Override
	public VALUE unbind(KEY key) {
		VALUE value = catalogue.remove(key);
		symetricCatalogue.remove(value);
		return value;
	}
	
	/**
	 * removes a binding from the symbol table.
	 * 
	 * @param value the bound value
	 * @return the erased binding identifier
	 */
	public KEY unbindSym(VALUE value) {
		KEY key= symetricCatalogue.remove(value);
		catalogue.remove(key);
		return key;
	}

	/**
	 * checks if there are some bindings for the given key.
	 * 
	 * @param key the search key to look for.
	 * @return <code>true</code> if there are some bindings with this name 
	 * 	<code>false</code> otherwise 
	 */
	@Override
	public boolean containsKey(KEY key) {
		return catalogue.containsKey(key);
	}

	/**
	 * numbers of registered bindings in the table.
	 * 
	 * @return the count of bindings
	 */
	@Override
	public int size() {
		// Reports the smaller of the two maps, since they can differ in size, for example after
		// one value is bound under two keys.
		return catalogue.size()<=symetricCatalogue.size()?
				catalogue.size():symetricCatalogue.size();
	}

	/**
	 * thats the brute force cleaning
	 */
	@Override
	public void reset() {
		catalogue.clear();
		symetricCatalogue.clear();
		System.gc();
	}

	/**
	 * Returns true if this table maps one or more keys to the specified value. 
	 * More formally, returns true if and only if this table contains at least one 
	 * mapping to a value v such that (value==null ? v==null : value.equals(v)). 
	 * This operation will probably require time linear in the table size.
	 * 
	 * @param value the value whose presence in this table is to be tested. 
	 * @return true if this symbol table maps one or more symbols to the specified value.
	 */
	@Override
	public boolean containsValue(VALUE value) {
		// Uses the reverse map, so this is a hash lookup rather than a scan of all values.
		return symetricCatalogue.containsKey(value);
	}
	
	public KEY lookupSym(VALUE value){
		return symetricCatalogue.get(value);
	}
	
	
}
