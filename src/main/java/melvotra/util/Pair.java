/*
 * Holds two final values without equals or hashCode, so pairs compare by identity.
 */
package melvotra.util;

import java.io.Serializable;

/** Two values held together. */
public class Pair<A, B> implements Serializable {
	private static final long serialVersionUID = 1L;

	public final A v1;
	public final B v2;

	public Pair(A v1, B v2) {
		this.v1 = v1;
		this.v2 = v2;
	}
}
