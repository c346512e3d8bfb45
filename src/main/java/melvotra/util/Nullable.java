package melvotra.util;

/** Wraps a value that may be null. */
public class Nullable<T> {

	/**
	 * A single shared instance serves all types: val is final and null, so the unchecked cast in
	 * getNull cannot yield a wrong-typed value.
	 */
	public static final Nullable<?> NULL = new Nullable<>(null);

	@SuppressWarnings("unchecked")
	public static <T> Nullable<T> getNull() { return (Nullable<T>) NULL; }

	public final T val;

	public Nullable(T val) {
		this.val = val;
	}
}
