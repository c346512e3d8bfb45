package melvotra;

/** Looks up the messages shown to the user. */
public class Intl {
	/** No translations ship, so the message is its own translation. */
	public static String intl(String msg) {
		// Every message comes back unchanged; null gives null.
		return msg;
	}
}
