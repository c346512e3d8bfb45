package melvotra.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A ray of finite length: from its origin along a unit direction; a point's parameter is its distance from the
 * origin. Immutable.
 */
public class Ray3d {
  public final Point3d origin;
  /** unit direction */
  public final Vector3d dir;
  public final double length;

  /** the ray from p1 to p2 */
  public Ray3d(Point3d p1, Point3d p2) {
    // p1 and p2 must differ: a zero direction vector cannot be made unit length.
    this(p1, Util3D.vector(p1, p2), p1.distance(p2));
  }

  /** the ray from origin along dir (normalized here) for length */
  public Ray3d(Point3d origin, Vector3d dir, double length) {
    // A copy, so later changes to the caller's point do not move the ray.
    this.origin = new Point3d(origin);
    this.dir = Util3D.normalize(dir);
    this.length = length;
  }

  /** @return the start point */
  public Point3d p1() {
    return new Point3d(origin);
  }

  /** @return the end point */
  public Point3d p2() {
    return get(length);
  }

  /** @return the point at distance t along the ray's line */
  public Point3d get(double t) {
    return Util3D.linePoint(origin, dir, t);
  }

  /** @return the point at distance t along the ray's line, as {@link #get(double)} */
  public Point3d evaluate(double t) {
    return get(t);
  }

  /** @return the parameter (distance along the ray's line, not clamped) of the line's point nearest to p */
  public double distance(Point3d p) {
    // Because dir is unit length, the dot product is a distance; it is negative for points behind
    // the origin and above length for points past the end.
    return Util3D.vector(origin, p).dot(dir);
  }
}
