package melvotra.geometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A set of triangles to draw uniformly distributed random points from.
 */
public class TriSurface {
  private final List<Point3d[]> d_tris = new ArrayList<>();
  /** the running total of the triangles' areas */
  private final List<Double> d_cumArea = new ArrayList<>();

  /** adds the triangles given by index triples into vertices */
  public void addTris(Point3d[] vertices, int[] indices) {
    Vector3d n = new Vector3d();
    for (int i = 0; i + 2 < indices.length; i += 3) {
      Point3d a = new Point3d(vertices[indices[i]]), b = new Point3d(vertices[indices[i + 1]]),
          c = new Point3d(vertices[indices[i + 2]]);
      // The cross product's length is twice the triangle's area, so degenerate triangles add no
      // area and are never drawn.
      n.cross(Util3D.vector(a, b), Util3D.vector(a, c));
      double total = d_cumArea.isEmpty() ? 0 : d_cumArea.get(d_cumArea.size() - 1);
      d_tris.add(new Point3d[] { a, b, c });
      // Running totals: areas 2 and 3 are stored as 2, 5, so a uniform u in [0, 5) picks the
      // second triangle with chance 3/5.
      d_cumArea.add(total + n.length() / 2);
    }
  }

  /**
   * @return a supplier of uniformly distributed random points on the surface; it returns null when the surface's
   *         area is 0
   */
  public Supplier<Point3d> getPointGenerator(Random r) {
    return () -> {
      double total = d_cumArea.isEmpty() ? 0 : d_cumArea.get(d_cumArea.size() - 1);
      // The negated test also turns away a NaN total.
      if (!(total > 0))
        return null;
      // the first triangle whose running total passes u
      double u = r.nextDouble() * total;
      int lo = 0, hi = d_cumArea.size() - 1;
      while (lo < hi) {
        int mid = (lo + hi) >>> 1;
        // The strict comparison skips zero-area triangles, whose running total equals the one
        // before them.
        if (d_cumArea.get(mid) > u)
          hi = mid;
        else
          lo = mid + 1;
      }
      Point3d[] tri = d_tris.get(lo);
      // The square root spreads points evenly over the area; without it they bunch toward the
      // first corner.
      double s = Math.sqrt(r.nextDouble()), t = r.nextDouble();
      double wa = 1 - s, wb = s * (1 - t), wc = s * t;
      return new Point3d(wa * tri[0].x + wb * tri[1].x + wc * tri[2].x, wa * tri[0].y + wb * tri[1].y + wc * tri[2].y,
          wa * tri[0].z + wb * tri[1].z + wc * tri[2].z);
    };
  }
}
