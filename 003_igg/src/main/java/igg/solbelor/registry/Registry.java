package igg.solbelor.registry;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps one value per key. bind never overwrites an existing binding; rebind does.
 */
public class Registry<KEY extends Comparable<KEY>, VALUE> implements RegistryInterface<KEY,VALUE> {
	private Map<KEY, VALUE> catalogue;
	
	public Registry(){
		this(true);
	}
	
	/**
	 * With weak set, an entry is dropped once its key is no longer strongly reachable elsewhere,
	 * so size and lookups can change without unbind. The no-argument constructor picks this mode.
	 */
	public Registry(boolean weak){
		if(weak)
			catalogue = new WeakHashMap<KEY, VALUE>();
		else
			catalogue = new HashMap<KEY, VALUE>();
	}
	
	/**
	 * search the table.
	 * @param key the search key to the binding attributes table.
	 * 
	 * @return the elements bound to the key or 
	 * <code>null</code> if no bindings are found.
	 */
	@Override
	public VALUE lookup(KEY key){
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
		// The first binding wins: a second bind for a present key returns false and keeps the old
		// value.
		if(!catalogue.containsKey(key)) {
			catalogue.put(key, element);
			return true;
		}
		return false;
	}
	
	/**
	 * register elements in the binding attributes.
	 * 
	 * @param registrable the key value pair of elements to register
	 * @return true if successful otherwise false
	 */
	public boolean bind(Registrable<KEY, VALUE> registrable) {
		// A null pair or a null key is refused, while a null value is stored.
		if( registrable != null &&
			registrable.getKey() != null &&
			!catalogue.containsKey(registrable.getKey())) {
				catalogue.put(registrable.getKey(), registrable.getValue());
				return true;
		}
		return false;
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
	 * Returns true if this table maps one or more keys to the specified value. 
	 * More formally, returns true if and only if this table contains at least one 
	 * mapping to a value v such that (value==null ? v==null : value.equals(v)). 
	 * This operation will probably require time linear in the table size.
	 * 
	 * @param value the value whose presence in this table is to be tested. 
	 * @return true if this symbol table maps one or more symbols to the specified value.
	 */
	@Override
	public boolean containsValue( VALUE value){
		return catalogue.containsValue(value);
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
		catalogue.put(key, value);
	}

	/**
	 * removes a binding from the symbol table.
	 * 
	 * @param key the binding identifier
	 * @return the erased binding attribute value
	 */
	@Override
	public VALUE unbind(KEY key) {
		return catalogue.remove(key);
	}

	/**
	 * numbers of registered bindings in the table.
	 * 
	 * @return the count of bindings
	 */
	@Override
	public int size() {
		return catalogue.size();
	}
	
	/**
	 * thats the brute force cleaning
	 */
	@Override
	public void reset(){
		catalogue.clear();
		// This is only a request to the JVM. Weak entries whose keys were released may be purged
		// after it.
		System.gc();
	}

	/**
	 * This is a live view of the map's values, so removals through its iterator change the
	 * registry.
	 */
	public Iterable<VALUE> values(){
		return catalogue.values();
	}
	
}
