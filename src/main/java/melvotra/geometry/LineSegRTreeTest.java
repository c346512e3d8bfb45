package melvotra.geometry;

import javax.vecmath.Point3d;

import melvotra.geometry.search.Containment;

/**
 * Finds the boxes a line segment passes through.
 */
public class LineSegRTreeTest implements ARTree.ITest<AABox> {
  private final Point3d d_p1;
  private final Point3d d_p2;

  /** the test for the segment p1-p2 */
  public LineSegRTreeTest(Point3d p1, Point3d p2) {
    // The points are copied, so later changes to the caller's points do not affect the test.
    d_p1 = new Point3d(p1);
    d_p2 = new Point3d(p2);
  }

  /** @return OUTSIDE when the segment misses the box or the box is invalid, else INTERSECTS */
  @Override
  public Containment test(AABox box) {
    if (!box.isValid())
      return Containment.OUTSIDE;
    double[] t = Inter3D.rayAABoxIsect(d_p1, Util3D.vector(d_p1, d_p2), box.getMin(), box.getMax(), 0);
    // rayAABoxIsect already rejects boxes wholly before p1. tEnter <= 1 rejects boxes past p2,
    // where t = 1 along the segment. The result is never INSIDE, so find keeps testing the
    // children.
    return t != null && t[0] <= 1 ? Containment.INTERSECTS : Containment.OUTSIDE;
  }
}
