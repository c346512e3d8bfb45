package melvotra.util;

/** An int that lambdas can change. */
public class MutableInt {
	private int d_value;

	public MutableInt(int value) {
		d_value = value;
	}

	/** @return the value, then adds one to it */
	public int postInc() {
		// Wraps from Integer.MAX_VALUE to MIN_VALUE, as int arithmetic does.
		return d_value++;
	}
}
