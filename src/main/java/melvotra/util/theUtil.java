package melvotra.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/** Collection and number helpers. */
public class theUtil {
	/** @return the objs that pred passes, in their order */
	public static <T> List<T> filter(Collection<T> objs, Predicate<? super T> pred) {
		// Builds a new list; objs itself is left unchanged.
		return objs.stream().filter(pred).collect(Collectors.toList());
	}

	/** @return the objs that are of the type, in their order */
	public static <T> List<T> filter(Collection<?> objs, Class<T> type) {
		// isInstance is false for null, so null elements are dropped.
		return objs.stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
	}

	/** @return the list of get(0) ... get(size - 1) */
	public static <T> List<T> toList(IntFunction<T> get, int size) {
		// A negative size makes the ArrayList constructor throw IllegalArgumentException.
		List<T> list = new ArrayList<>(size);
		for (int m = 0; m < size; m++)
			list.add(get.apply(m));
		return list;
	}

	/** reverses the order of the len elements of arr from offset */
	public static void reverse(Object[] arr, int offset, int len) {
		// The indexes meet in the middle: offset 2, len 3 swaps only 2 and 4, and len 0 or 1 swaps
		// nothing.
		for (int m = offset, n = offset + len - 1; m < n; m++, n--) {
			Object tmp = arr[m];
			arr[m] = arr[n];
			arr[n] = tmp;
		}
	}

	/** @return true if |v| <= tol */
	public static boolean eq0(double v, double tol) {
		return Math.abs(v) <= tol;
	}

	/** @return true if v >= -tol */
	public static boolean ge0(double v, double tol) {
		// Lets small rounding errors count as zero: -1e-10 with tol 1e-9 passes; lt0 is its exact
		// negation.
		return v >= -tol;
	}

	/** @return true if v < -tol */
	public static boolean lt0(double v, double tol) {
		return v < -tol;
	}

	/** @return true if a <= b + tol */
	public static boolean le(double a, double b, double tol) {
		return a <= b + tol;
	}

	/** @return true if a > b + tol */
	public static boolean gt(double a, double b, double tol) {
		// For non-NaN values this is the exact negation of le.
		return a > b + tol;
	}

	/** @return the list of fn applied to each of objs, in their order */
	public static <T, R> List<R> map(Collection<T> objs, Function<? super T, ? extends R> fn) {
		return objs.stream().map(fn).collect(Collectors.toList());
	}
}
