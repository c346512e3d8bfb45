package melvotra.util;

import java.io.Serializable;
import java.util.function.Supplier;

/** An uninitialized (not cached) value, or initialized. */
public class CachedValue<T> implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	/**
	 * A separate flag lets null be a cached value, distinct from "not cached".
	 */
	private boolean d_cached = false;
	private T       d_value;

	/** Creates an uninitialized cached value (not cached). */
	public CachedValue() {}
	/** Creates initialized cached value with defValue. (cached). */
	public CachedValue(T defValue) {
		d_cached = true;
		d_value  = defValue;
	}

	/** Sets value, overriding any previous cached value. */
	public void set(T value) {
		d_cached = true;
		d_value  = value;
	}

	@Override
	public CachedValue<T> clone() {
		try {
			// Shallow copy: the clone shares the same value object.
			return (CachedValue<T>)super.clone();
		} catch (CloneNotSupportedException e) {
			// The class implements Cloneable, so super.clone does not throw here.
			assert false;
			return null;
		}
	}

	public void clear() {
		d_cached = false;
		d_value  = null;
	}

	public boolean isCached() {
		return d_cached;
	}

	/** Evaluates the supplier & returns a value if a cached value has not been set. */
	public T get(Supplier<T> supplier) {
		// The supplier runs at most once until clear(); a null result is cached too.
		if(!d_cached) {
			d_value  = supplier.get();
			d_cached = true;
		}
		return d_value;
	}

	/** Convenience for !cachedVal.isCached() ? cachedVal.set(supplier.get()) : cachedVal. */
	public void computeIfAbsent(Supplier<T> supplier) {
		get(supplier);
	}
}
