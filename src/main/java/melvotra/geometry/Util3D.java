package melvotra.geometry;

import java.util.List;
import java.util.Random;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Small helpers on points and vectors; unless said otherwise they return new objects.
 */
public class Util3D {
  /** @return p + v */
  public static Point3d add(Point3d p, Vector3d v) {
    return new Point3d(p.x + v.x, p.y + v.y, p.z + v.z);
  }

  /** @return a + b */
  public static Vector3d add(Vector3d a, Vector3d b) {
    return new Vector3d(a.x + b.x, a.y + b.y, a.z + b.z);
  }

  /** @return p - v */
  public static Point3d sub(Point3d p, Vector3d v) {
    return new Point3d(p.x - v.x, p.y - v.y, p.z - v.z);
  }

  /** @return a - b */
  public static Vector3d sub(Vector3d a, Vector3d b) {
    return new Vector3d(a.x - b.x, a.y - b.y, a.z - b.z);
  }

  /** @return s * v */
  public static Vector3d scale(Vector3d v, double s) {
    return new Vector3d(s * v.x, s * v.y, s * v.z);
  }

  /** @return -v */
  public static Vector3d negate(Vector3d v) {
    return new Vector3d(-v.x, -v.y, -v.z);
  }

  /** @return a unit copy of v */
  public static Vector3d normalize(Vector3d v) {
    Vector3d n = new Vector3d(v);
    // A zero vector has no direction; safeNormalize is for vectors that may be zero.
    n.normalize();
    return n;
  }

  /**
   * normalizes v in place when its length is above tol
   *
   * @return whether v was normalized
   */
  public static boolean safeNormalize(Vector3d v, double tol) {
    double len = v.length();
    // The negated test also refuses a NaN length.
    if (!(len > tol))
      return false;
    v.scale(1 / len);
    return true;
  }

  /** @return to - from */
  public static Vector3d vector(Point3d from, Point3d to) {
    return new Vector3d(to.x - from.x, to.y - from.y, to.z - from.z);
  }

  /** @return p + t * dir */
  public static Point3d linePoint(Point3d p, Vector3d dir, double t) {
    return new Point3d(p.x + t * dir.x, p.y + t * dir.y, p.z + t * dir.z);
  }

  /** @return p1 + t * (p2 - p1) */
  public static Point3d linesegPoint(Point3d p1, Point3d p2, double t) {
    return new Point3d(p1.x + t * (p2.x - p1.x), p1.y + t * (p2.y - p1.y), p1.z + t * (p2.z - p1.z));
  }

  /**
   * @return the parameter of p's projection onto the line p1 -> p2 (not clamped); 0 when p1 equals p2
   */
  public static double tOnLineSeg(Point3d p1, Point3d p2, Point3d p) {
    Vector3d d = vector(p1, p2);
    double lenSq = d.lengthSquared();
    return lenSq == 0 ? 0 : vector(p1, p).dot(d) / lenSq;
  }

  /** @return a uniformly distributed random unit vector */
  public static Vector3d newRandomVector(Random r) {
    // A uniform height in [-1, 1] with a uniform angle gives points spread evenly over the sphere.
    double z = 2 * r.nextDouble() - 1;
    double phi = 2 * Math.PI * r.nextDouble();
    // max keeps rounding from making the root negative when z is near ±1.
    double s = Math.sqrt(Math.max(0, 1 - z * z));
    return new Vector3d(s * Math.cos(phi), s * Math.sin(phi), z);
  }

  /**
   * @return Newell's normal of the loop (right-hand rule over its order), not normalized: its length is twice the
   *         loop's area
   */
  public static Vector3d polygonNormal(List<Point3d> loop) {
    Vector3d n = new Vector3d();
    for (int i = 0, size = loop.size(); i < size; i++) {
      // The modulo closes the loop from the last point back to the first. Example: the unit square
      // (0,0,0), (1,0,0), (1,1,0), (0,1,0) gives (0, 0, 2).
      Point3d a = loop.get(i), b = loop.get((i + 1) % size);
      n.x += (a.y - b.y) * (a.z + b.z);
      n.y += (a.z - b.z) * (a.x + b.x);
      n.z += (a.x - b.x) * (a.y + b.y);
    }
    return n;
  }

  /** @return the area of a planar simple polygon */
  public static double simplePolygonArea(List<Point3d> loop) {
    return polygonNormal(loop).length() / 2;
  }

  /**
   * @return the area centroid of a planar simple polygon; the vertex average when its area is zero
   */
  public static Point3d simplePolygonCentroid(List<Point3d> loop) {
    Point3d c = new Point3d();
    if (loop.isEmpty())
      return c;
    Vector3d n = polygonNormal(loop), cross = new Vector3d();
    Point3d p0 = loop.get(0);
    double sum = 0;
    // Fans triangles out from the first point; a loop under three points adds none and falls back
    // to the vertex average.
    for (int i = 1; i + 1 < loop.size(); i++) {
      Point3d a = loop.get(i), b = loop.get(i + 1);
      cross.cross(vector(p0, a), vector(p0, b));
      // Projecting on n gives signed weights, so in a concave loop the fan triangles wound against
      // the loop subtract. The factor |n| cancels when dividing by sum.
      double w = cross.dot(n);
      // Each step adds three times the triangle's centroid, weighted, hence the division by 3 *
      // sum below.
      c.x += w * (p0.x + a.x + b.x);
      c.y += w * (p0.y + a.y + b.y);
      c.z += w * (p0.z + a.z + b.z);
      sum += w;
    }
    // Zero area, e.g. collinear points, leaves nothing to divide by.
    if (sum != 0 && n.lengthSquared() > 0) {
      c.scale(1 / (3 * sum));
      return c;
    }
    c.set(0, 0, 0);
    for (Point3d p : loop)
      c.add(p);
    c.scale(1.0 / loop.size());
    return c;
  }

  /** @return m applied to p, with translation */
  public static Point3d xform(Matrix4d m, Point3d p) {
    Point3d out = new Point3d();
    // Matrix4d applies translation to a Point3d but not to a Vector3d, as the overload below
    // relies on.
    m.transform(p, out);
    return out;
  }

  /**
   * @return m applied to p; when projective, p is taken as (x, y, z, 1) and the result divided by its w
   */
  public static Point3d xform(Matrix4d m, Point3d p, boolean projective) {
    if (!projective)
      return xform(m, p);
    // The fourth row of m applied to (x, y, z, 1); when it is 0 the result is infinite or NaN.
    double w = m.m30 * p.x + m.m31 * p.y + m.m32 * p.z + m.m33;
    Point3d out = xform(m, p);
    out.scale(1 / w);
    return out;
  }

  /** @return m applied to v, without translation */
  public static Vector3d xform(Matrix4d m, Vector3d v) {
    Vector3d out = new Vector3d();
    m.transform(v, out);
    return out;
  }
}
