/*
 * Holds a set whose membership test uses == and the identity hash instead of equals, by forwarding
 * each operation to a set backed by an IdentityHashMap.
 */
package melvotra.util;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;

/** A Set that tells its elements apart by identity. */
public class IdentityHashSet<T> extends AbstractSet<T> {
	/**
	 * Two equal but distinct objects are kept as separate elements.
	 */
	private final Set<T> d_set = Collections.newSetFromMap(new IdentityHashMap<>());

	@Override
	public Iterator<T> iterator() {
		return d_set.iterator();
	}

	@Override
	public int size() {
		return d_set.size();
	}

	@Override
	public boolean contains(Object obj) {
		return d_set.contains(obj);
	}

	@Override
	public boolean add(T obj) {
		return d_set.add(obj);
	}

	@Override
	public boolean remove(Object obj) {
		return d_set.remove(obj);
	}
}
