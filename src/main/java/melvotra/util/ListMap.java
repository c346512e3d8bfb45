package melvotra.util;

import java.util.LinkedHashMap;
import java.util.Map;

/** A map that keeps its entries in the order they were added. */
public class ListMap<K, V> extends LinkedHashMap<K, V> {
	private static final long serialVersionUID = 1L;

	public ListMap() {
	}

	public ListMap(Map<? extends K, ? extends V> map) {
		// Entries are copied in the iteration order of the given map.
		super(map);
	}
}
