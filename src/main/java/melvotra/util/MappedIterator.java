package melvotra.util;

import java.util.Iterator;
import java.util.function.Function;

/** An iterator over the values of another iterator, each mapped by a function. */
public class MappedIterator<A, B> implements Iterator<B> {
	private final Iterator<? extends A> d_base;
	private final Function<? super A, ? extends B> d_map;

	public MappedIterator(Iterator<? extends A> base, Function<? super A, ? extends B> map) {
		d_base = base;
		d_map = map;
	}

	@Override
	public boolean hasNext() {
		return d_base.hasNext();
	}

	@Override
	public B next() {
		// The function runs lazily, once per call to next. remove throws, as Iterator's default
		// does.
		return d_map.apply(d_base.next());
	}
}
