/*
 * Keeps a sphere that grows to enclose points, other spheres or boxes; a negative radius marks it
 * empty. Adding a sphere reduces to adding a point, the far side of that sphere, and adding a
 * point moves the center toward it while enlarging the radius. Box tests hand the squared radius
 * to Inter3D.
 */
package melvotra.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.search.ITest;

public class BoundingSphere implements ITest<AABox> {
  public final Point3d center;

  public double radius;

  public BoundingSphere() {
    center = new Point3d();
    // A negative radius means empty: isValid fails, and the first addEq adopts the added point or
    // sphere.
    radius = -1;
  }

  public BoundingSphere(Point3d center, double radius) {
    this.center = new Point3d();
    set(center, radius);
  }

  public BoundingSphere(BoundingSphere s) {
    this.center = new Point3d();
    set(s);
  }

  public BoundingSphere(AABox bb) {
    this.center = new Point3d();
    set(bb);
  }

  public BoundingSphere reset() {
    radius = -1;
    return this;
  }

  public void set(Point3d center, double radius) {
    this.center.set(center);
    this.radius = radius;
  }

  public void set(AABox bb) {
    center.add(bb.getMin(), bb.getMax());
    center.scale(.5);
    // The center is the box midpoint and the radius reaches the max corner, e.g. min (0,0,0), max
    // (2,2,2) gives center (1,1,1), radius sqrt(3).
    radius = center.distance(bb.getMax());
  }

  public void set(BoundingSphere bs) {
    center.set(bs.center);
    radius = bs.radius;
  }

  public boolean isValid() {
    return radius >= 0;
  }

  public BoundingSphere addEq(Point3d p) {
    if (!isValid()) {
      center.set(p);
      radius = 0;
      return this;
    }
    double radius = this.radius;
    double radiusSq = radius * radius;

    Vector3d vec = new Vector3d();
    vec.sub(p, this.center);
    double veclenSq = vec.lengthSquared();
    if (veclenSq <= radiusSq) {
      return this;
    }
    double veclen = Math.sqrt(veclenSq);

    // The new sphere spans from the old sphere's far side to p, e.g. center 0, radius 1, p at 3:
    // radius 2, vec becomes -2, center 3-2=1.
    this.radius = .5 * (radius + veclen);
    double scale = -this.radius / veclen;
    vec.scale(scale);

    this.center.add(p, vec);

    return this;
  }

  public BoundingSphere addEq(BoundingSphere bs) {
    if (!bs.isValid())
      return this;

    if (!isValid()) {
      set(bs);
      return this;
    }

    Vector3d vec = new Vector3d();
    vec.sub(bs.center, center);
    double veclen = vec.length();
    // concentric spheres: the larger one encloses both
    if (veclen == 0) {
      radius = Math.max(radius, bs.radius);
      return this;
    }
    // the other sphere encloses this one
    if (veclen + radius <= bs.radius) {
      set(bs);
      return this;
    }
    // Scaling by 1 + r/len puts the point on bs's surface farthest from this center, so enclosing
    // it encloses bs.
    double scale = 1 + bs.radius / veclen;
    vec.scale(scale);

    Point3d p = new Point3d();
    p.add(center, vec);
    return this.addEq(p);
  }

  public BoundingSphere scaleEq(double scale) {
    center.scale(scale);
    radius *= scale;
    return this;
  }

  public AABox toAABox() {
    return new AABox(center.x - radius, center.y - radius, center.z - radius,
        center.x + radius, center.y + radius, center.z + radius);
  }

  public int contains(AABox bb) {
    // Inter3D takes the squared radius, so no square root is needed per test.
    return Inter3D.sphereContainsAABB(center, radius * radius, bb.getMin(), bb.getMax());
  }

  @Override
  public melvotra.geometry.search.Containment test(AABox bb) {
    return Inter3D.testSphereAABB(center, radius * radius, bb.getMin(), bb.getMax());
  }
}
