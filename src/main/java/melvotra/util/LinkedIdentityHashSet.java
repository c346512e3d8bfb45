package melvotra.util;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** A Set that tells its elements apart by identity and keeps them in the order they were added. */
public class LinkedIdentityHashSet<T> extends AbstractSet<T> {
	/**
	 * The value is the element itself, so iteration gives the elements in insertion order.
	 */
	private final Map<Ref, T> d_map = new LinkedHashMap<>();

	public LinkedIdentityHashSet() {
	}

	public LinkedIdentityHashSet(Collection<? extends T> objs) {
		addAll(objs);
	}

	@Override
	public Iterator<T> iterator() {
		return d_map.values().iterator();
	}

	@Override
	public int size() {
		return d_map.size();
	}

	@Override
	public boolean contains(Object obj) {
		return d_map.containsKey(new Ref(obj));
	}

	@Override
	public boolean add(T obj) {
		// An element that is already there keeps its place, its stored object and a false result.
		if (contains(obj)) {
			return false;
		}
		d_map.put(new Ref(obj), obj);
		return true;
	}

	@Override
	public boolean remove(Object obj) {
		// Removing through the key set returns whether the element was there, as Set.remove
		// requires.
		return d_map.keySet().remove(new Ref(obj));
	}

	/** An element as a key compared by identity. */
	static final class Ref {
		private final Object d_obj;

		/**
		 * A null element works: its hash is 0, and its Ref equals only another Ref of null.
		 */
		Ref(Object obj) {
			d_obj = obj;
		}

		@Override
		public int hashCode() {
			// The identity hash matches the == in equals; the element's own hashCode is never
			// called.
			return System.identityHashCode(d_obj);
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof Ref && ((Ref) other).d_obj == d_obj;
		}
	}
}
