package melvotra.geometry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;

/**
 * An R-tree (Guttman, quadratic split) of objects stored under boxes. Each node holds up to maxFill
 * entries; a node past maxFill splits in two, each half holding at least minFill.
 *
 * @param <T> the object type
 * @param <BoxT> the box type
 */
public abstract class ARTree<T, BoxT extends ARTree.IBox<BoxT>> implements Serializable {
  private static final long serialVersionUID = 1L;

  public static final int DEFAULT_MIN_FILL = 2;
  public static final int DEFAULT_MAX_FILL = 8;

  /**
   * What the tree needs of its boxes.
   */
  public interface IBox<B> extends Serializable {
    /** grows this box to hold the other */
    public B add(B box);

    public B copy();

    public double volume();
  }

  /**
   * Interface callers implement to search the tree.
   */
  public interface ITest<B> extends melvotra.geometry.search.ITest<B> {
  }

  /** a node: boxes and their kids, objects in a leaf and nodes above */
  private static class Node<BoxT> implements Serializable {
    private static final long serialVersionUID = 1L;

    final boolean leaf;
    final List<BoxT> boxes = new ArrayList<>();
    final List<Object> kids = new ArrayList<>();

    Node(boolean leaf) {
      this.leaf = leaf;
    }

    void add(BoxT box, Object kid) {
      boxes.add(box);
      kids.add(kid);
    }
  }

  private final int d_minFill;
  private final int d_maxFill;
  /**
   * The root starts as an empty leaf; getBoundingBox on it adds nothing.
   */
  private Node<BoxT> d_root = new Node<>(true);

  protected ARTree() {
    this(DEFAULT_MIN_FILL, DEFAULT_MAX_FILL);
  }

  /**
   * The fills are not checked. A split needs at least two entries, so maxFill must be at least 1.
   */
  protected ARTree(int minFill, int maxFill) {
    d_minFill = minFill;
    d_maxFill = maxFill;
  }

  public int getMinFill() {
    return d_minFill;
  }

  public int getMaxFill() {
    return d_maxFill;
  }

  /**
   * stores the object under the box
   */
  public void insert(BoxT box, T obj) {
    // Only a root split adds a level, so all leaves stay at the same depth.
    Node<BoxT> sibling = insert(d_root, box, obj);
    if (sibling != null) {
      Node<BoxT> root = new Node<>(false);
      root.add(bounds(d_root), d_root);
      root.add(bounds(sibling), sibling);
      d_root = root;
    }
  }

  /** @return the new sibling if the node split */
  @SuppressWarnings("unchecked")
  private Node<BoxT> insert(Node<BoxT> node, BoxT box, T obj) {
    if (node.leaf) {
      node.add(box, obj);
    } else {
      // Picks the child whose box grows least; on a tie, the child with the smaller box.
      int best = 0;
      double bestGrowth = Double.POSITIVE_INFINITY, bestVol = Double.POSITIVE_INFINITY;
      for (int i = 0; i < node.boxes.size(); i++) {
        double vol = node.boxes.get(i).volume();
        // The box is copied because add grows it in place.
        double growth = node.boxes.get(i).copy().add(box).volume() - vol;
        if (growth < bestGrowth || (growth == bestGrowth && vol < bestVol)) {
          best = i;
          bestGrowth = growth;
          bestVol = vol;
        }
      }
      Node<BoxT> child = (Node<BoxT>) node.kids.get(best);
      Node<BoxT> sibling = insert(child, box, obj);
      // The child's box is recomputed: it grew, and if it split it lost entries.
      node.boxes.set(best, bounds(child));
      if (sibling != null)
        node.add(bounds(sibling), sibling);
    }
    // A node splits at maxFill + 1 entries; with the defaults, 9 entries become two groups of at
    // least 2.
    return node.boxes.size() > d_maxFill ? split(node) : null;
  }

  /**
   * The node must be non-empty; here it always is, since it was just inserted into or split.
   */
  private BoxT bounds(Node<BoxT> node) {
    BoxT bb = node.boxes.get(0).copy();
    for (int i = 1; i < node.boxes.size(); i++)
      bb.add(node.boxes.get(i));
    return bb;
  }

  /** splits the node's entries between it and the returned sibling */
  private Node<BoxT> split(Node<BoxT> node) {
    // The entries are copied because the node's own lists are cleared and refilled below.
    List<BoxT> boxes = new ArrayList<>(node.boxes);
    List<Object> kids = new ArrayList<>(node.kids);
    // The seeds are the pair that wastes the most volume when boxed together.
    int seed1 = 0, seed2 = 1;
    double worst = Double.NEGATIVE_INFINITY;
    for (int i = 0; i < boxes.size(); i++) {
      for (int j = i + 1; j < boxes.size(); j++) {
        double waste = boxes.get(i).copy().add(boxes.get(j)).volume() - boxes.get(i).volume() - boxes.get(j).volume();
        if (waste > worst) {
          worst = waste;
          seed1 = i;
          seed2 = j;
        }
      }
    }
    Node<BoxT> sibling = new Node<>(node.leaf);
    node.boxes.clear();
    node.kids.clear();
    node.add(boxes.get(seed1), kids.get(seed1));
    sibling.add(boxes.get(seed2), kids.get(seed2));
    BoxT bb1 = boxes.get(seed1).copy(), bb2 = boxes.get(seed2).copy();
    // seed2 is always above seed1, so removing it first keeps seed1's index valid.
    boxes.remove(seed2);
    kids.remove(seed2);
    boxes.remove(seed1);
    kids.remove(seed1);
    while (!boxes.isEmpty()) {
      // Once a group can reach minFill only by taking every remaining entry, all of them go to it.
      // The smaller group is the one that takes them.
      if (node.boxes.size() + boxes.size() <= d_minFill || sibling.boxes.size() + boxes.size() <= d_minFill) {
        Node<BoxT> rest = node.boxes.size() < sibling.boxes.size() ? node : sibling;
        for (int i = 0; i < boxes.size(); i++)
          rest.add(boxes.get(i), kids.get(i));
        break;
      }
      // the entry whose growth differs most between the two groups goes next
      int next = 0;
      // Starting at -1 makes sure some entry is picked even when every difference is 0.
      double nextDiff = -1, grow1 = 0, grow2 = 0;
      for (int i = 0; i < boxes.size(); i++) {
        double g1 = bb1.copy().add(boxes.get(i)).volume() - bb1.volume();
        double g2 = bb2.copy().add(boxes.get(i)).volume() - bb2.volume();
        if (Math.abs(g1 - g2) > nextDiff) {
          next = i;
          nextDiff = Math.abs(g1 - g2);
          grow1 = g1;
          grow2 = g2;
        }
      }
      // Ties go to the group that grows less, then the group with the smaller box, then the group
      // with fewer entries; an exact tie goes to node.
      boolean first = grow1 != grow2 ? grow1 < grow2
          : bb1.volume() != bb2.volume() ? bb1.volume() < bb2.volume() : node.boxes.size() <= sibling.boxes.size();
      (first ? node : sibling).add(boxes.get(next), kids.get(next));
      (first ? bb1 : bb2).add(boxes.get(next));
      boxes.remove(next);
      kids.remove(next);
    }
    return sibling;
  }

  /**
   * marks each object whose box the test finds positive, with the box's containment
   */
  public void find(melvotra.geometry.search.ITest<BoxT> test, IResult<? super T> result) {
    find(d_root, test, result);
  }

  @SuppressWarnings("unchecked")
  private void find(Node<BoxT> node, melvotra.geometry.search.ITest<BoxT> test, IResult<? super T> result) {
    for (int i = 0; i < node.boxes.size(); i++) {
      Containment ctmt = test.test(node.boxes.get(i));
      // A non-positive result prunes the whole subtree.
      if (!ctmt.positive)
        continue;
      // Below an INSIDE box every entry is marked INSIDE without being tested again.
      if (node.leaf)
        result.mark((T) node.kids.get(i), ctmt);
      else
        find((Node<BoxT>) node.kids.get(i), ctmt == Containment.INSIDE ? box -> Containment.INSIDE : test, result);
    }
  }

  /**
   * grows the box to hold all the tree's boxes
   */
  public BoxT getBoundingBox(BoxT bb) {
    // The root's boxes bound everything; an empty tree leaves bb unchanged.
    for (BoxT box : d_root.boxes)
      bb.add(box);
    return bb;
  }

  /**
   * fills result with a copy of this tree, each object replaced by its entry in cloneMap
   */
  protected void clone(ARTree<T, BoxT> result, Map<T, T> cloneMap) {
    // Objects missing from cloneMap are stored as null in the copy.
    result.d_root = clone(d_root, cloneMap);
  }

  @SuppressWarnings("unchecked")
  private Node<BoxT> clone(Node<BoxT> node, Map<T, T> cloneMap) {
    Node<BoxT> copy = new Node<>(node.leaf);
    for (int i = 0; i < node.boxes.size(); i++) {
      Object kid = node.kids.get(i);
      // Boxes are copied so the two trees never share a box.
      copy.add(node.boxes.get(i).copy(), node.leaf ? cloneMap.get((T) kid) : clone((Node<BoxT>) kid, cloneMap));
    }
    return copy;
  }
}
