package melvotra.geometry;

import javax.vecmath.Point3f;

/**
 * An axis-aligned box of floats, the box of an {@link RTreef}. A new box is empty until a box is added.
 */
public class AABoxf implements ARTree.IBox<AABoxf> {
  private static final long serialVersionUID = 1L;

  private final Point3f d_min = new Point3f();
  private final Point3f d_max = new Point3f();

  /** an invalid (empty) box */
  public AABoxf() {
    // Adding a box to this empty box turns it into that box.
    d_min.set(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);
    d_max.set(Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
  }

  public AABoxf(float minx, float miny, float minz, float maxx, float maxy, float maxz) {
    d_min.set(minx, miny, minz);
    d_max.set(maxx, maxy, maxz);
  }

  public Point3f getMin() {
    return d_min;
  }

  public Point3f getMax() {
    return d_max;
  }

  /** grows the box to hold the other box */
  @Override
  public AABoxf add(AABoxf bb) {
    d_min.set(Math.min(d_min.x, bb.d_min.x), Math.min(d_min.y, bb.d_min.y), Math.min(d_min.z, bb.d_min.z));
    d_max.set(Math.max(d_max.x, bb.d_max.x), Math.max(d_max.y, bb.d_max.y), Math.max(d_max.z, bb.d_max.z));
    return this;
  }

  @Override
  public AABoxf copy() {
    // This is a new instance, so growing the copy leaves this box unchanged; the tree relies on
    // that.
    return new AABoxf(d_min.x, d_min.y, d_min.z, d_max.x, d_max.y, d_max.z);
  }

  @Override
  public double volume() {
    // The subtraction is done in double so the difference is not rounded to float.
    return ((double) d_max.x - d_min.x) * ((double) d_max.y - d_min.y) * ((double) d_max.z - d_min.z);
  }
}
