package melvotra.geometry;

import java.util.Map;

public class RTreef <T> extends ARTree <T,AABoxf> {
  private static final long serialVersionUID = -2225920220736907030L;
  private static final double VOL_EPS = 2.220446049250313e-16;

  /**
   * Constructs an empty R-Tree.
   */
  public RTreef () {}

  /**
   * Constructs an empty R-Tree which will use the given minFill / maxFill
   * values.
   */
  public RTreef (int minFill, int maxFill) {
    super (minFill, maxFill);
  }

  public AABoxf getBoundingBox () {
    // The base class fills the box passed in, so each call returns a new instance.
    AABoxf bb = new AABoxf();
    super.getBoundingBox (bb);
    return bb;
  }

  public RTreef <T> clone (Map <T,T> cloneMap) {
    // The copy keeps this tree's fill bounds; cloneMap is handed on to the base class clone.
    RTreef <T> result = new RTreef <T>(getMinFill(), getMaxFill());
    super.clone (result, cloneMap);
    return result;
  }

  /**
   * Interface callers implement to search the R Tree.
   */
  public interface ITest extends ARTree.ITest <AABoxf> { }
}
