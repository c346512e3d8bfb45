package melvotra.geometry.search;

/**
 * How a box lies against the region of an {@link ITest}.
 */
public enum Containment {
  /**
   * INTERSECTS is positive as well: a box that lies partly in the region still meets it.
   */
  INSIDE(true), INTERSECTS(true), OUTSIDE(false);

  /** true when the box meets the region */
  public final boolean positive;

  Containment(boolean positive) {
    this.positive = positive;
  }
}
