package melvotra.geometry;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * The plane n.p + w = 0 with a unit normal n = (x, y, z). Immutable.
 */
public class Plane3d implements Serializable {
  private static final long serialVersionUID = 1L;

  public final double x, y, z, w;

  /** the plane x*px + y*py + z*pz + w = 0, all four divided by |(x, y, z)| */
  public Plane3d(double x, double y, double z, double w) {
    // A zero normal gives len 0 and NaN components.
    double len = Math.sqrt(x * x + y * y + z * z);
    this.x = x / len;
    this.y = y / len;
    this.z = z / len;
    this.w = w / len;
  }

  /** the plane through p with the (normalized) normal */
  public Plane3d(Vector3d normal, Point3d p) {
    // w = -n.p puts p on the plane; the normal need not be unit here.
    this(normal.x, normal.y, normal.z, -normal.dot(new Vector3d(p)));
  }

  /** @return a copy of the unit normal */
  public Vector3d getNormal() {
    return new Vector3d(x, y, z);
  }

  /** @return the signed distance of p from the plane, positive on the normal's side */
  public double distance(Point3d p) {
    // This is a true distance only because the normal is unit.
    return x * p.x + y * p.y + z * p.z + w;
  }

  /** @return the foot of p on the plane */
  public Point3d projectOntoPlane(Point3d p) {
    double d = distance(p);
    // Moves p back along the unit normal by its distance.
    return new Point3d(p.x - d * x, p.y - d * y, p.z - d * z);
  }

  /** @return the plane with both sides flipped */
  public Plane3d negate() {
    return new Plane3d(-x, -y, -z, -w);
  }

  /**
   * @return the image of this plane under the affine transform m, its normal on the image of this normal's side
   */
  public Plane3d transformBy(Matrix4d m) {
    // columns of m's 3x3; the inverse transpose is (c1 x c2, c2 x c0, c0 x c1) / det
    Vector3d c0 = new Vector3d(m.m00, m.m10, m.m20), c1 = new Vector3d(m.m01, m.m11, m.m21),
        c2 = new Vector3d(m.m02, m.m12, m.m22), t = new Vector3d();
    Vector3d n = new Vector3d();
    t.cross(c1, c2);
    // A negative det mirrors space; flipping n then keeps it on the image of the original normal's
    // side.
    double det = c0.dot(t);
    // n = x (c1 x c2) + y (c2 x c0) + z (c0 x c1), which is det times the inverse transpose
    // applied to the normal.
    n.scaleAdd(x, t, n);
    t.cross(c2, c0);
    n.scaleAdd(y, t, n);
    t.cross(c0, c1);
    n.scaleAdd(z, t, n);
    if (det < 0)
      n.negate();
    // -w times the normal is the plane's point nearest the origin; it is moved by the full affine
    // m, translation included.
    Point3d p = new Point3d(-w * x, -w * y, -w * z);
    m.transform(p);
    // The constructor divides out the det factor; a singular m gives a zero n and NaN components.
    return new Plane3d(n, p);
  }
}
