package melvotra.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.search.Containment;

/**
 * Intersection and proximity tests between 3D shapes.
 */
public class Inter3D {
  /**
   * @return how many of the box's eight corners lie in the sphere (8: the sphere contains the box)
   */
  public static int sphereContainsAABB(Point3d center, double radiusSq, Point3d min, Point3d max) {
    // Bits 1, 2 and 4 of i pick the max side in x, y and z.
    int count = 0;
    for (int i = 0; i < 8; i++) {
      Point3d corner = new Point3d((i & 1) == 0 ? min.x : max.x, (i & 2) == 0 ? min.y : max.y,
          (i & 4) == 0 ? min.z : max.z);
      if (corner.distanceSquared(center) <= radiusSq)
        count++;
    }
    return count;
  }

  /**
   * @return how the box lies against the sphere
   */
  public static Containment testSphereAABB(Point3d center, double radiusSq, Point3d min, Point3d max) {
    // A sphere is convex, so when all eight corners are inside it, the whole box is.
    if (sphereContainsAABB(center, radiusSq, min, max) == 8)
      return Containment.INSIDE;
    // Clamping the center to the box gives the box point nearest the center.
    Point3d nearest = new Point3d(Math.max(min.x, Math.min(center.x, max.x)), Math.max(min.y, Math.min(center.y, max.y)),
        Math.max(min.z, Math.min(center.z, max.z)));
    return nearest.distanceSquared(center) <= radiusSq ? Containment.INTERSECTS : Containment.OUTSIDE;
  }

  /**
   * @return {t1, t2} of the closest points p1 + t1*d1 and p2 + t2*d2 of two infinite lines; null when they are
   *         parallel (|d1 x d2|^2 <= tol * |d1|^2 * |d2|^2)
   */
  public static double[] lineLineProximityT(Point3d p1, Vector3d d1, Point3d p2, Vector3d d2, double tol) {
    Vector3d w0 = Util3D.vector(p2, p1);
    double a = d1.dot(d1), b = d1.dot(d2), c = d2.dot(d2), d = d1.dot(w0), e = d2.dot(w0);
    // denom = |d1|^2 |d2|^2 - (d1.d2)^2, which equals |d1 x d2|^2.
    double denom = a * c - b * b;
    // The negated form also returns null for a NaN denom; denom > 0 rejects zero directions even
    // when tol <= 0.
    if (!(denom > tol * a * c && denom > 0))
      return null;
    return new double[] { (b * e - c * d) / denom, (a * e - b * d) / denom };
  }

  /**
   * @return where the infinite line p + t*dir meets the plane; null when |n.dir| <= tol
   */
  public static Point3d linePlaneIntersection(Point3d p, Vector3d dir, Plane3d plane, double tol) {
    double nd = plane.x * dir.x + plane.y * dir.y + plane.z * dir.z;
    return Math.abs(nd) <= tol ? null : Util3D.linePoint(p, dir, -plane.distance(p) / nd);
  }

  /**
   * @return t where the infinite line p + t*dir meets the plane; NaN when |n.dir| <= tol
   */
  public static double linePlaneIntersectionT(Point3d p, Vector3d dir, Plane3d plane, double tol) {
    double nd = plane.x * dir.x + plane.y * dir.y + plane.z * dir.z;
    // distance(p + t dir) = distance(p) + t nd, with nd = n.dir; setting it to 0 gives this t.
    return Math.abs(nd) <= tol ? Double.NaN : -plane.distance(p) / nd;
  }

  /**
   * @return where the ray meets the plane, for ray parameters in [-tol, maxDist + tol]; else null
   */
  public static Point3d rayPlaneIntersection(Point3d rayBegin, Vector3d rayDirN, double maxDist, Plane3d plane,
      double tol) {
    // rayDirN must be unit for t to be a distance comparable with maxDist.
    double nd = plane.x * rayDirN.x + plane.y * rayDirN.y + plane.z * rayDirN.z;
    if (Math.abs(nd) <= tol)
      return null;
    double t = -plane.distance(rayBegin) / nd;
    return t >= -tol && t <= maxDist + tol ? Util3D.linePoint(rayBegin, rayDirN, t) : null;
  }

  /**
   * @return the parameter of the point of the infinite line p + t*dir nearest to q; 0 when dir is zero
   */
  public static double nearestTOnLine(Point3d p, Vector3d dir, Point3d q) {
    double lenSq = dir.lengthSquared();
    // A zero dir gives 0, so the nearest point is p itself.
    return lenSq == 0 ? 0 : Util3D.vector(p, q).dot(dir) / lenSq;
  }

  /**
   * @return the point of the infinite line p + t*dir nearest to q
   */
  public static Point3d nearestPointOnLine(Point3d p, Vector3d dir, Point3d q) {
    return Util3D.linePoint(p, dir, nearestTOnLine(p, dir, q));
  }

  /**
   * @return the point of the segment p1-p2 nearest to q
   */
  public static Point3d nearestPointOnLineSeg(Point3d p1, Point3d p2, Point3d q) {
    // Clamping to [0, 1] keeps the point between the segment's ends.
    return Util3D.linesegPoint(p1, p2, Math.max(0, Math.min(1, Util3D.tOnLineSeg(p1, p2, q))));
  }

  /**
   * Slab test of the line p + t*dir against the box grown by tol.
   *
   * @return {tEnter, tExit} (tEnter is negative when p is inside; {0, 0} for a zero dir with p inside); null when
   *         the line misses the box or tExit < 0
   */
  public static double[] rayAABoxIsect(Point3d p, Vector3d dir, Point3d min, Point3d max, double tol) {
    double[] o = { p.x, p.y, p.z }, d = { dir.x, dir.y, dir.z };
    double[] lo = { min.x - tol, min.y - tol, min.z - tol }, hi = { max.x + tol, max.y + tol, max.z + tol };
    double tEnter = Double.NEGATIVE_INFINITY, tExit = Double.POSITIVE_INFINITY;
    for (int i = 0; i < 3; i++) {
      // The negated form also rejects reset boxes and NaN bounds.
      if (!(lo[i] <= hi[i]))
        return null;
      // A line parallel to this slab either lies within it for every t or misses the box.
      if (d[i] == 0) {
        if (o[i] < lo[i] || o[i] > hi[i])
          return null;
        continue;
      }
      // Example: o 0, d 2, lo 1, hi 3 gives t 0.5 and 1.5.
      double t1 = (lo[i] - o[i]) / d[i], t2 = (hi[i] - o[i]) / d[i];
      tEnter = Math.max(tEnter, Math.min(t1, t2));
      tExit = Math.min(tExit, Math.max(t1, t2));
      if (tEnter > tExit)
        return null;
    }
    // A zero dir passing every slab means p is inside; {0, 0} stands in place of the infinite
    // bounds.
    if (d[0] == 0 && d[1] == 0 && d[2] == 0)
      return new double[] { 0, 0 };
    // tExit < 0 means the box lies wholly behind p.
    return tExit < 0 ? null : new double[] { tEnter, tExit };
  }

  /**
   * Closest approach between the ray (unit dir, parameter = distance, in [0, maxDist]) and the segment p1-p2.
   *
   * @return {rayT, segT}, segT clamped to [0, 1] and rayT the ray parameter of the point nearest to the segment
   *         point at segT; null when the segment is degenerate or parallel to the ray within tol, or rayT falls
   *         outside [-tol, maxDist + tol]
   */
  public static double[] rayLineSegProximityT(Point3d rayBegin, Vector3d rayDirN, double maxDist, Point3d p1,
      Point3d p2, double tol) {
    Vector3d s = Util3D.vector(p1, p2);
    // A segment no longer than tol counts as degenerate.
    if (s.lengthSquared() <= tol * tol)
      return null;
    double[] t = lineLineProximityT(rayBegin, rayDirN, p1, s, tol);
    if (t == null)
      return null;
    // A closest point past an end is clamped to that end, and the ray parameter is recomputed for
    // that end point.
    if (t[1] < 0 || t[1] > 1) {
      t[1] = Math.max(0, Math.min(1, t[1]));
      t[0] = nearestTOnLine(rayBegin, rayDirN, Util3D.linesegPoint(p1, p2, t[1]));
    }
    return t[0] >= -tol && t[0] <= maxDist + tol ? t : null;
  }
}
