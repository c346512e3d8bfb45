package melvotra.util;

import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/** Collection helpers. */
public class theUtil {
	/** @return the objs that pred passes, in their order */
	public static <T> List<T> filter(Collection<T> objs, Predicate<? super T> pred) {
		return objs.stream().filter(pred).collect(Collectors.toList());
	}
}
