package melvotra.util;

/** Exception for use by functions which were cancelled during execution. */
public class CancelledException extends Exception {
	private static final long                serialVersionUID = -6806627048488736948L;
	/** Shared instance, for callers that don't need a message or stack trace. */
	public  static final CancelledException INSTANCE         = new CancelledException();
}
