package melvotra.geometry;

/**
 * An R-tree of objects stored under {@link AABox}es.
 *
 * @param <T> the object type
 */
public class RTree<T> extends ARTree<T, AABox> {
  /**
   * Kept fixed so trees serialized earlier still read back after changes to this class.
   */
  private static final long serialVersionUID = 1L;
}
