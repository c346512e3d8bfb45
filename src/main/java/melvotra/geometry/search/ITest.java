package melvotra.geometry.search;

/**
 * A region that boxes are tested against when searching.
 *
 * @param <B> the box type
 */
public interface ITest<B> {
  /**
   * @return how the box lies against this region
   */
  public Containment test(B box);
}
