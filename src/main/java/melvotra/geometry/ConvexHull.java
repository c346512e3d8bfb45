package melvotra.geometry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.search.Containment;

/**
 * A convex region, the intersection of the inner half-spaces of its planes (normals point out); a hull without planes
 * accepts all. Immutable.
 */
public class ConvexHull implements Serializable {
  private static final long serialVersionUID = 1L;

  /** the bounding planes, unmodifiable */
  public final List<Plane3d> planes;
  /** whether the region is known to be empty */
  private final boolean d_empty;

  /** the region inside all the planes */
  public ConvexHull(Plane3d... planes) {
    this(false, planes);
  }

  private ConvexHull(boolean empty, Plane3d... planes) {
    // List.of copies the array into an unmodifiable list and rejects null planes.
    this.planes = List.of(planes);
    d_empty = empty;
  }

  /** @return true if the hull has no planes, so holds all space */
  public boolean acceptsAll() {
    // A hull marked empty never accepts all, even with no planes.
    return planes.isEmpty() && !d_empty;
  }

  /** @return true if the hull is known to be empty: an {@link #intersect(ConvexHull, boolean)} that found it so */
  public boolean acceptsNone() {
    return d_empty;
  }

  /** @return the bounding planes, unmodifiable */
  public List<Plane3d> getPlanes() {
    return planes;
  }

  /** @return how the box lies against the region grown by tol: OUTSIDE when it is invalid or the hull empty */
  public Containment test(AABox box, double tol) {
    if (d_empty || !box.isValid())
      return Containment.OUTSIDE;
    Point3d min = box.getMin(), max = box.getMax();
    boolean inside = true;
    for (Plane3d plane : planes) {
      // the distances of the box's corners nearest to and farthest along the normal
      double near = plane.w + extreme(plane.x, min.x, max.x, false) + extreme(plane.y, min.y, max.y, false)
          + extreme(plane.z, min.z, max.z, false);
      // If even the corner nearest the plane is beyond it, the whole box is out.
      if (near > tol)
        return Containment.OUTSIDE;
      double far = plane.w + extreme(plane.x, min.x, max.x, true) + extreme(plane.y, min.y, max.y, true)
          + extreme(plane.z, min.z, max.z, true);
      // INSIDE needs the farthest corner within tol on every plane.
      inside &= far <= tol;
    }
    return inside ? Containment.INSIDE : Containment.INTERSECTS;
  }

  /** n times lo or hi, whichever is least (or most); 0 for a zero n even with an infinite bound */
  private static double extreme(double n, double lo, double hi, boolean most) {
    // Example: n = -1, lo 2, hi 5 gives -5 for least and -2 for most.
    return n == 0 ? 0 : n * ((n > 0) == most ? hi : lo);
  }

  /**
   * @param checkEmpty whether to find out if the intersection is empty, marking it so (see {@link #acceptsNone()});
   *          exact when the intersection is bounded, as when either hull is a closed box
   * @return the region inside both hulls
   */
  public ConvexHull intersect(ConvexHull other, boolean checkEmpty) {
    List<Plane3d> all = new ArrayList<>(planes);
    all.addAll(other.planes);
    Plane3d[] arr = all.toArray(new Plane3d[0]);
    ConvexHull hull = new ConvexHull(arr);
    // Emptiness of either hull carries over without being checked again.
    boolean empty = d_empty || other.d_empty || (checkEmpty && !hull.hasVertex());
    return empty ? new ConvexHull(true, arr) : hull;
  }

  /** @return whether some point where three planes meet lies in the region */
  private boolean hasVertex() {
    int n = planes.size();
    Vector3d c = new Vector3d();
    for (int i = 0; i < n; i++)
      for (int j = i + 1; j < n; j++)
        for (int k = j + 1; k < n; k++) {
          Vector3d a = planes.get(i).getNormal(), b = planes.get(j).getNormal(), d = planes.get(k).getNormal();
          c.cross(b, d);
          double det = a.dot(c);
          // Near-parallel triples meet in no single point and are skipped.
          if (Math.abs(det) < 1e-12)
            continue;
          // Cramer: p = -(wa (b x d) + wb (d x a) + wc (a x b)) / det
          Vector3d p = Util3D.scale(c, -planes.get(i).w);
          c.cross(d, a);
          p.scaleAdd(-planes.get(j).w, c, p);
          c.cross(a, b);
          p.scaleAdd(-planes.get(k).w, c, p);
          p.scale(1 / det);
          // 1e-9 allows for rounding in the solved point.
          if (contains(new Point3d(p), 1e-9))
            return true;
        }
    // A region with no vertex, such as a slab between two parallel planes or fewer than three
    // planes, gives false even when it is not empty.
    return false;
  }

  /** @return true if p is within tol of the inside of every plane */
  public boolean contains(Point3d p, double tol) {
    // With no planes every point is contained.
    for (Plane3d plane : planes)
      if (plane.distance(p) > tol)
        return false;
    return true;
  }

  /** @return true if some of the segment p1-p2 lies in the region grown by tol */
  public boolean intersectsLineSeg(Point3d p1, Point3d p2, double tol) {
    double t0 = 0, t1 = 1;
    for (Plane3d plane : planes) {
      double d1 = plane.distance(p1) - tol, d2 = plane.distance(p2) - tol;
      if (d1 > 0 && d2 > 0)
        return false;
      // The crossing is at t = d1 / (d1 - d2); for d1 = 2 and d2 = -2 that is 0.5.
      if (d1 > 0)
        t0 = Math.max(t0, d1 / (d1 - d2));
      else if (d2 > 0)
        t1 = Math.min(t1, d1 / (d1 - d2));
      // The entry passing the exit means no part of the segment is inside.
      if (t0 > t1)
        return false;
    }
    return true;
  }

  /**
   * Clips the planar loop by each plane (Sutherland-Hodgman); holes are not considered.
   *
   * @return true if some of the loop lies in the region grown by tol
   */
  public boolean intersectsPolygon(List<Point3d> loop, double tol) {
    List<Point3d> poly = loop;
    for (Plane3d plane : planes) {
      List<Point3d> clipped = new ArrayList<>();
      // Keeps vertices inside the plane shifted out by tol, and adds the points where edges cross
      // it.
      for (int i = 0, size = poly.size(); i < size; i++) {
        Point3d a = poly.get(i), b = poly.get((i + 1) % size);
        double da = plane.distance(a) - tol, db = plane.distance(b) - tol;
        if (da <= 0)
          clipped.add(a);
        if ((da <= 0) != (db <= 0))
          clipped.add(Util3D.linesegPoint(a, b, da / (da - db)));
      }
      // Stops early once every vertex is clipped away.
      if (clipped.isEmpty())
        return false;
      poly = clipped;
    }
    // With no planes the result is whether the loop has any points.
    return !poly.isEmpty();
  }

  /** @return the image of the region under the affine transform m */
  public ConvexHull transform(Matrix4d m) {
    Plane3d[] xformed = new Plane3d[planes.size()];
    for (int i = 0; i < xformed.length; i++)
      xformed[i] = planes.get(i).transformBy(m);
    return new ConvexHull(xformed);
  }
}
