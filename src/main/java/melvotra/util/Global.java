package melvotra.util;

import java.util.Locale;

/** Program-wide helpers. */
public class Global {
	/** digits after the point that {@link #format(double)} shows at most */
	private static final int s_maxPrecision = 4;

	/**
	 * A single formatter is shared by all callers.
	 */
	private static final Formatter s_formatter = new Formatter(Locale.getDefault(Locale.Category.FORMAT));

	/** @return the number formatted for messages, by the program's {@link Formatter} */
	public static String format(double n) {
		// All threads share the formatter, so each call holds its lock.
		synchronized (s_formatter) {
			return s_formatter.format(n, s_maxPrecision);
		}
	}
}
