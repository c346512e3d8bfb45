package melvotra.util;

import java.util.function.Supplier;

/** A supplier that asks its base supplier once and then gives that value back. */
public class CachedSupplier<T> implements Supplier<T> {
	private final Supplier<T> d_base;
	private final CachedValue<T> d_value = new CachedValue<>();

	public CachedSupplier(Supplier<T> base) {
		d_base = base;
	}

	@Override
	public T get() {
		// d_base is asked only when CachedValue holds no value yet.
		return d_value.get(d_base);
	}
}
