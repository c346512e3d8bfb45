package melvotra.geometry.objs;

/**
 * A direction along a curve: with it (POSITIVE) or against it (NEGATIVE).
 */
public enum Orient {
	/**
	 * Gives the sign of ICurve.getTangent; NEGATIVE points it against t.
	 */
	POSITIVE, NEGATIVE
}
