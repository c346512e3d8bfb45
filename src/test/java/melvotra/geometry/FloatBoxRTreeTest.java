/*
 * Tests a float-precision R-tree with fill bounds 2 and 4, filled with a 10 by 10 grid of
 * half-unit boxes keyed by their index. A search passes an ITest that classifies each node or
 * entry box, plus a callback that receives each hit with its containment. The expected hits come
 * from applying the same test to every cell directly, so the tree's result is checked against a
 * brute-force scan. The tree's overall bounds are checked too, and so is a clone with remapped
 * values, which must leave the original's results unchanged after it is modified.
 */
package melvotra.geometry;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import javax.vecmath.Point3f;

import org.junit.jupiter.api.Test;

import melvotra.geometry.search.Containment;

class FloatBoxRTreeTest {
  /** a search region: the column [lo, hi] in x and y */
  private static RTreef.ITest region(float lo, float hi) {
    // The same region test classifies both tree nodes and leaf boxes. It returns outside when x or
    // y does not overlap, inside when the box lies fully within, and intersects otherwise. z is
    // ignored.
    return bb -> {
      Point3f min = bb.getMin(), max = bb.getMax();
      if (max.x < lo || min.x > hi || max.y < lo || min.y > hi)
        return Containment.OUTSIDE;
      boolean in = min.x >= lo && max.x <= hi && min.y >= lo && max.y <= hi;
      return in ? Containment.INSIDE : Containment.INTERSECTS;
    };
  }

  private static AABoxf cell(int i) {
    // Cell i sits at column i%10 and row i/10. For example, cell 33 spans [3,3.5] in x and y,
    // which lies within [2.25,5.25], so it is inside. Cell 22 starts at 2, below 2.25, so it only
    // intersects.
    return new AABoxf(i % 10, i / 10, 0, i % 10 + .5f, i / 10 + .5f, .5f);
  }

  private static Map<Integer, Containment> find(RTreef<Integer> tree, RTreef.ITest test) {
    Map<Integer, Containment> found = new HashMap<>();
    // put must return null, so any value reported twice fails the test.
    tree.find(test, (obj, ctmt) -> assertEquals(null, found.put(obj, ctmt)));
    return found;
  }

  @Test
  void insertsSplitsFindsAndClones() {
    RTreef<Integer> tree = new RTreef<>(2, 4);
    for (int i = 0; i < 100; i++)
      tree.insert(cell(i), i);

    RTreef.ITest test = region(2.25f, 5.25f);
    Map<Integer, Containment> expected = new HashMap<>();
    for (int i = 0; i < 100; i++)
      if (test.test(cell(i)).positive)
        expected.put(i, test.test(cell(i)));
    // Columns and rows 2 through 5 overlap the region (column 1 ends at 1.5, column 6 starts at
    // 6), which gives 4×4 = 16 cells.
    assertEquals(16, expected.size());
    assertEquals(Containment.INSIDE, expected.get(33));
    assertEquals(Containment.INTERSECTS, expected.get(22));
    assertEquals(expected, find(tree, test));
    assertEquals(100, find(tree, region(-1, 10)).size());

    AABoxf bb = tree.getBoundingBox();
    assertEquals(new Point3f(0, 0, 0), bb.getMin());
    assertEquals(new Point3f(9.5f, 9.5f, .5f), bb.getMax());

    Map<Integer, Integer> cloneMap = new HashMap<>();
    for (int i = 0; i < 100; i++)
      cloneMap.put(i, i + 1000);
    // The clone maps each value through cloneMap, so hits come back as i+1000. The extra box
    // (3,3)..(4,4) lies inside the region and adds a 17th hit to the clone, while the original
    // still returns its 16.
    RTreef<Integer> clone = tree.clone(cloneMap);
    assertEquals(2, clone.getMinFill());
    assertEquals(4, clone.getMaxFill());
    clone.insert(new AABoxf(3, 3, 0, 4, 4, 1), -1);
    Map<Integer, Containment> cloned = find(clone, test);
    assertEquals(17, cloned.size());
    assertEquals(Containment.INSIDE, cloned.get(1033));
    assertEquals(expected, find(tree, test));
  }
}
