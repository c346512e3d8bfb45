/*
 * Maps keys by identity in insertion order: each key is wrapped in a Ref that compares by == and
 * identity hash, and the LinkedHashMap stores the whole entry so iteration gives back the real
 * keys.
 */
package melvotra.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import melvotra.util.LinkedIdentityHashSet.Ref;

/** A Map that tells its keys apart by identity and keeps its entries in the order they were added. */
public class LinkedIdentityHashMap<K, V> extends AbstractMap<K, V> {
	/**
	 * The values are entries holding the real key, so entrySet iterates them directly.
	 */
	private final Map<Ref, Map.Entry<K, V>> d_map = new LinkedHashMap<>();

	@Override
	public V get(Object key) {
		Map.Entry<K, V> entry = d_map.get(new Ref(key));
		return entry != null ? entry.getValue() : null;
	}

	@Override
	public boolean containsKey(Object key) {
		return d_map.containsKey(new Ref(key));
	}

	@Override
	public V put(K key, V value) {
		Map.Entry<K, V> entry = d_map.get(new Ref(key));
		if (entry != null) {
			// A key already present keeps its place in the order; only its value changes, and the
			// old value is returned.
			return entry.setValue(value);
		}
		d_map.put(new Ref(key), new SimpleEntry<>(key, value));
		return null;
	}

	@Override
	public V remove(Object key) {
		Map.Entry<K, V> entry = d_map.remove(new Ref(key));
		return entry != null ? entry.getValue() : null;
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return new AbstractSet<Map.Entry<K, V>>() {
			@Override
			public Iterator<Map.Entry<K, V>> iterator() {
				return d_map.values().iterator();
			}

			@Override
			public int size() {
				return d_map.size();
			}
		};
	}
}
