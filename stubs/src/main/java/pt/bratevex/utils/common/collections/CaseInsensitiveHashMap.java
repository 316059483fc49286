/*
 * Only get, put, putAll, containsKey and remove lower-case String keys; other inherited HashMap
 * methods use the key as given.
 */
package pt.bratevex.utils.common.collections;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the utility library's map whose String keys ignore case (they are kept lower-cased).
 */
public class CaseInsensitiveHashMap<V> extends HashMap<String, V> {

	private static final long serialVersionUID = 1L;

	private static Object key(Object key) {
		return key instanceof String ? ((String) key).toLowerCase() : key;
	}

	@Override
	public boolean containsKey(Object key) {
		return super.containsKey(key(key));
	}

	@Override
	public V get(Object key) {
		return super.get(key(key));
	}

	@Override
	public V put(String key, V value) {
		return super.put((String) key(key), value);
	}

	@Override
	public void putAll(Map<? extends String, ? extends V> map) {
		for (Map.Entry<? extends String, ? extends V> entry : map.entrySet()) {
			put(entry.getKey(), entry.getValue());
		}
	}

	@Override
	public V remove(Object key) {
		return super.remove(key(key));
	}
}
