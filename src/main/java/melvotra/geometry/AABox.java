package melvotra.geometry;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import melvotra.geometry.search.Containment;
import melvotra.geometry.search.ITest;

/**
 * An axis-aligned box of doubles. A reset box is invalid (empty) until something is added to it.
 * As a test it gives how another box lies against this one.
 */
public class AABox implements ITest<AABox>, ARTree.IBox<AABox> {
  private static final long serialVersionUID = 1L;

  private final Point3d d_min = new Point3d();
  private final Point3d d_max = new Point3d();

  /** an invalid (empty) box */
  public AABox() {
    reset();
  }

  public AABox(double minx, double miny, double minz, double maxx, double maxy, double maxz) {
    d_min.set(minx, miny, minz);
    d_max.set(maxx, maxy, maxz);
  }

  /** the box of a single point */
  public AABox(Point3d p) {
    d_min.set(p);
    d_max.set(p);
  }

  public AABox(AABox bb) {
    d_min.set(bb.d_min);
    d_max.set(bb.d_max);
  }

  /**
   * The live point is returned; changing it changes the box.
   */
  public Point3d getMin() {
    return d_min;
  }

  public Point3d getMax() {
    return d_max;
  }

  public AABox reset() {
    // Min above max makes the box invalid, and the first add then sets min and max to the added
    // point.
    d_min.set(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
    d_max.set(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
    return this;
  }

  public boolean isValid() {
    // The box of a single point is valid, because min equals max.
    return d_min.x <= d_max.x && d_min.y <= d_max.y && d_min.z <= d_max.z;
  }

  /** grows the box to hold the point */
  public AABox add(Point3d p) {
    d_min.set(Math.min(d_min.x, p.x), Math.min(d_min.y, p.y), Math.min(d_min.z, p.z));
    d_max.set(Math.max(d_max.x, p.x), Math.max(d_max.y, p.y), Math.max(d_max.z, p.z));
    return this;
  }

  /** grows the box to hold the other box */
  @Override
  public AABox add(AABox bb) {
    d_min.set(Math.min(d_min.x, bb.d_min.x), Math.min(d_min.y, bb.d_min.y), Math.min(d_min.z, bb.d_min.z));
    d_max.set(Math.max(d_max.x, bb.d_max.x), Math.max(d_max.y, bb.d_max.y), Math.max(d_max.z, bb.d_max.z));
    return this;
  }

  /** @return true if the point lies in the box grown by tol */
  public boolean contains(Point3d p, double tol) {
    // A reset box holds no finite point for any finite tol.
    return p.x >= d_min.x - tol && p.x <= d_max.x + tol && p.y >= d_min.y - tol && p.y <= d_max.y + tol
        && p.z >= d_min.z - tol && p.z <= d_max.z + tol;
  }

  /**
   * replaces the box by the bounding box of its eight corners transformed by the affine m; an invalid box stays as
   * it is
   */
  public AABox transformEq(Matrix4d m) {
    if (!isValid())
      return this;
    double[] lo = { d_min.x, d_min.y, d_min.z }, hi = { d_max.x, d_max.y, d_max.z };
    double[] newLo = new double[3], newHi = new double[3];
    // Each new coordinate is the translation plus, per term, a times lo or hi, whichever is least
    // or most. This is the exact bound of the eight moved corners. Example: x scaled by -2 maps
    // [1, 3] to [-6, -2].
    for (int i = 0; i < 3; i++) {
      newLo[i] = newHi[i] = m.getElement(i, 3);
      for (int j = 0; j < 3; j++) {
        double a = m.getElement(i, j);
        // Skipping zero terms avoids 0 times an infinite bound, which is NaN.
        if (a != 0) {
          newLo[i] += Math.min(a * lo[j], a * hi[j]);
          newHi[i] += Math.max(a * lo[j], a * hi[j]);
        }
      }
    }
    d_min.set(newLo);
    d_max.set(newHi);
    return this;
  }

  @Override
  public Containment test(AABox bb) {
    // The comparisons are strict, so boxes that only touch at a face are not OUTSIDE.
    if (bb.d_max.x < d_min.x || bb.d_min.x > d_max.x || bb.d_max.y < d_min.y || bb.d_min.y > d_max.y
        || bb.d_max.z < d_min.z || bb.d_min.z > d_max.z)
      return Containment.OUTSIDE;
    // INSIDE includes boxes that lie on this box's faces.
    if (contains(bb.d_min, 0) && contains(bb.d_max, 0))
      return Containment.INSIDE;
    return Containment.INTERSECTS;
  }

  @Override
  public AABox copy() {
    return new AABox(this);
  }

  @Override
  public double volume() {
    // A reset box gives negative infinity; a flat box gives 0.
    return (d_max.x - d_min.x) * (d_max.y - d_min.y) * (d_max.z - d_min.z);
  }
}
