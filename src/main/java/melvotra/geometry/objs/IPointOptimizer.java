package melvotra.geometry.objs;

import java.util.HashMap;
import java.util.Map;

import javax.vecmath.Point3d;

/**
 * A pool of points that geometry shares equal points through.
 */
public interface IPointOptimizer {
	/** @return the pool's point equal to p, p itself when the pool has none yet (it then holds p) */
	public Point3d getExisting(Point3d p);

	/** a pool of the points it has been given */
	public static class Pool implements IPointOptimizer {
		/**
		 * Keys compare by Point3d value, so points with equal coordinates map to the first
		 * instance seen. A pooled point must not be changed while the pool holds it.
		 */
		private final Map<Point3d, Point3d> d_points = new HashMap<>();

		@Override
		public Point3d getExisting(Point3d p) {
			// The first time a value is seen, p is stored as its own entry and returned.
			return d_points.computeIfAbsent(p, q -> q);
		}
	}
}
