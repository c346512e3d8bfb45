package melvotra.geometry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

/**
 * A convex region, the intersection of the inner half-spaces of its planes (normals point out). Immutable.
 */
public class ConvexHull implements Serializable {
  private static final long serialVersionUID = 1L;

  /** the bounding planes, unmodifiable */
  public final List<Plane3d> planes;

  /** the region inside all the planes */
  public ConvexHull(Plane3d... planes) {
    this.planes = List.of(planes);
  }

  /** @return true if p is within tol of the inside of every plane */
  public boolean contains(Point3d p, double tol) {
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
      if (d1 > 0)
        t0 = Math.max(t0, d1 / (d1 - d2));
      else if (d2 > 0)
        t1 = Math.min(t1, d1 / (d1 - d2));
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
      for (int i = 0, size = poly.size(); i < size; i++) {
        Point3d a = poly.get(i), b = poly.get((i + 1) % size);
        double da = plane.distance(a) - tol, db = plane.distance(b) - tol;
        if (da <= 0)
          clipped.add(a);
        if ((da <= 0) != (db <= 0))
          clipped.add(Util3D.linesegPoint(a, b, da / (da - db)));
      }
      if (clipped.isEmpty())
        return false;
      poly = clipped;
    }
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
