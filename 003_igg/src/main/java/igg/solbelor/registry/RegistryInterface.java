package igg.solbelor.registry;

/**
 * Key-to-value table contract implemented by Registry and SymmetricRegistry. bind adds only when
 * the key is absent and reports whether it did; rebind replaces unconditionally. lookup and unbind
 * return null when nothing is bound, which cannot be told apart from a stored null value. Keys
 * need not be Comparable here.
 */
public interface RegistryInterface<KEY, VALUE> {

	/**
	 * search the table.
	 * @param key the search key to the binding attributes table.
	 * 
	 * @return the elements bound to the key or 
	 * <code>null</code> if no bindings are found.
	 */
	public VALUE lookup(KEY key);
	
	/** 
	 * register elements in the binding attributes.
	 * 
	 * @param key the elements key to register
	 * @param element the elements to register.
	 * @return true if successful otherwise false
	 */
	public boolean bind(KEY key, VALUE element);

	/**
	 * checks if there are some bindings for the given key.
	 * 
	 * @param key the search key to look for.
	 * @return <code>true</code> if there are some bindings with this name 
	 * 	<code>false</code> otherwise 
	 */
	public boolean containsKey(KEY key);
	
	/**
	 * Returns true if this table maps one or more keys to the specified value. 
	 * More formally, returns true if and only if this table contains at least one 
	 * mapping to a value v such that (value==null ? v==null : value.equals(v)). 
	 * This operation will probably require time linear in the table size.
	 * 
	 * @param value the value whose presence in this table is to be tested. 
	 * @return true if this symbol table maps one or more symbols to the specified value.
	 */
	public boolean containsValue(VALUE value);
	
	/**
	 * replace the bind ligament for the given key by the provided 
	 * binding attribute values.
	 * 
	 * @param key the binding identifier.
	 * @param value the binding attribute value
	 */
	public void rebind(KEY key, VALUE value);

	/**
	 * removes a binding from the symbol table.
	 * 
	 * @param key the binding identifier
	 * @return the erased binding attribute value
	 */
	public VALUE unbind(KEY key);

	/**
	 * numbers of registered bindings in the table.
	 * 
	 * @return the count of bindings
	 */
	public int size();
	
	/**
	 * thats the brute force cleaning
	 */
	public void reset();
	
}
