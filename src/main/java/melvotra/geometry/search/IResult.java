package melvotra.geometry.search;

/**
 * Receives the objects a search finds.
 *
 * @param <T> the object type
 */
public interface IResult<T> {
  /**
   * @param obj an object whose box meets the search region
   * @param ctmt how its box lies against the region
   */
  public void mark(T obj, Containment ctmt);
}
