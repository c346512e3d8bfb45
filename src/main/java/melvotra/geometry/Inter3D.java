package melvotra.geometry;

import javax.vecmath.Point3d;

import melvotra.geometry.search.Containment;

/**
 * Intersection and proximity tests between 3D shapes.
 */
public class Inter3D {
  private Inter3D() {
  }

  /**
   * @return how many of the box's eight corners lie in the sphere (8: the sphere contains the box)
   */
  public static int sphereContainsAABB(Point3d center, double radiusSq, Point3d min, Point3d max) {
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
    if (sphereContainsAABB(center, radiusSq, min, max) == 8)
      return Containment.INSIDE;
    Point3d nearest = new Point3d(Math.max(min.x, Math.min(center.x, max.x)), Math.max(min.y, Math.min(center.y, max.y)),
        Math.max(min.z, Math.min(center.z, max.z)));
    return nearest.distanceSquared(center) <= radiusSq ? Containment.INTERSECTS : Containment.OUTSIDE;
  }
}
