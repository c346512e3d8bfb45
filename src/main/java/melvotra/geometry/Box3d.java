package melvotra.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A box given by its eight corners, such as a view frustum: bits 1, 2 and 4 of a corner's index tell whether it is at
 * the low (0) or high (1) end of the box's first, second and third edge directions. Its faces are planar. Immutable.
 */
public class Box3d {
  private final Point3d[] d_corners = new Point3d[8];

  /** the box of the eight corners, indexed as above */
  public Box3d(Point3d... corners) {
    // Needs at least eight corners; each one is copied.
    for (int i = 0; i < 8; i++)
      d_corners[i] = new Point3d(corners[i]);
  }

  /**
   * @return the region inside the six faces, its planes in the order: low and high face of the first, second, then
   *         third direction
   */
  public ConvexHull toConvexHull() {
    Point3d center = new Point3d();
    for (Point3d p : d_corners)
      center.add(p);
    center.scale(1.0 / 8);
    Plane3d[] planes = new Plane3d[6];
    for (int axis = 0; axis < 3; axis++) {
      // b1 and b2 are the bits of the other two directions; for axis 0 they are 2 and 4.
      int bit = 1 << axis, b1 = 1 << (axis + 1) % 3, b2 = 1 << (axis + 2) % 3;
      for (int side = 0; side < 2; side++) {
        int base = side * bit;
        Point3d p0 = d_corners[base], p1 = d_corners[base | b1], p2 = d_corners[base | b2], p3 = d_corners[base | b1 | b2];
        Vector3d n = new Vector3d();
        // The cross product of the two face diagonals gives the normal whatever the corner order;
        // its sign is fixed below.
        n.cross(Util3D.vector(p0, p3), Util3D.vector(p1, p2));
        Point3d mid = new Point3d();
        mid.add(p0, p3);
        mid.add(p1);
        mid.add(p2);
        // mid is the mean of the face's four corners.
        mid.scale(0.25);
        Plane3d plane = new Plane3d(n, mid);
        // Flipped so the box center is on the negative side, making normals point out.
        planes[2 * axis + side] = plane.distance(center) > 0 ? plane.negate() : plane;
      }
    }
    return new ConvexHull(planes);
  }
}
