/*
 * Holds a planar polygon as an array of point loops, with loop 0 the outer one, and derives its
 * normal, plane and bounds from that outer loop. Transform, optimize and flipOrient copy the loops
 * through PolyUtil.getLoops and build a new Polygon, leaving this one unchanged. triangulate
 * projects all points into 2D in the plane, splices each hole into the outer ring through a bridge
 * edge, then clips ears to produce a Mesh over the concatenated points.
 */
package melvotra.geometry.objs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.IntStream;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.util.Pair;

/**
 * A planar polygon: an outer loop, counter-clockwise about the normal, and holes wound the other way. Made by
 * {@link PolyUtil#newPoly}.
 */
public class Polygon extends AFace implements IPolygon {
	private static final long serialVersionUID = 1L;

	private final Point3d[][] d_loops;

	Polygon(Point3d[][] loops) {
		d_loops = loops;
	}

	@Override
	public int getNumLoops() {
		return d_loops.length;
	}

	@Override
	public int getNumPoints(int loopIx) {
		return d_loops[loopIx].length;
	}

	@Override
	public Point3d getPoint(int loopIx, int pointIx) {
		return d_loops[loopIx][pointIx];
	}

	@Override
	public Vector3d getNormalIfValid(boolean ccw) {
		// The normal comes from the outer loop alone; a degenerate loop whose normal cannot be
		// normalized at the 1e-12 tolerance gives null.
		Vector3d n = Util3D.polygonNormal(getLoop(0));
		if (!Util3D.safeNormalize(n, 1e-12))
			return null;
		if (!ccw)
			n.negate();
		return n;
	}

	@Override
	public Plane3d getPlane(boolean ccw) {
		return new Plane3d(getNormal(ccw), d_loops[0][0]);
	}

	@Override
	public AABox getBoundingBox(AABox aabb) {
		// Only the outer loop is used; the holes lie within it and so cannot widen the box.
		for (Point3d p : d_loops[0])
			aabb.add(p);
		return aabb;
	}

	@Override
	public IDOF getDOF() {
		return IDOF.FREE;
	}

	@Override
	public IDOF getRetainingDOF() {
		return IDOF.FREE;
	}

	@Override
	public IPolygon transform(TransformInfo ti, int options) {
		if (ti.isIdentity())
			return this;
		Point3d[][] loops = PolyUtil.getLoops(this, false);
		for (Point3d[] loop : loops)
			for (int m = 0; m < loop.length; m++)
				loop[m] = Util3D.xform(ti.getMatrix(), loop[m]);
		return new Polygon(loops);
	}

	@Override
	public IPolygon optimize(IPointOptimizer pool) {
		Point3d[][] loops = PolyUtil.getLoops(this, false);
		boolean modified = false;
		for (Point3d[] loop : loops)
			for (int m = 0; m < loop.length; m++) {
				Point3d p = pool.getExisting(loop[m]);
				modified |= p != loop[m];
				loop[m] = p;
			}
		return modified ? new Polygon(loops) : this;
	}

	@Override
	public IPolygon flipOrient() {
		Point3d[][] loops = PolyUtil.getLoops(this, false);
		for (Point3d[] loop : loops)
			for (int m = 0, n = loop.length - 1; m < n; m++, n--) {
				Point3d p = loop[m];
				loop[m] = loop[n];
				loop[n] = p;
			}
		return new Polygon(loops);
	}

	/**
	 * Ear clipping in the polygon's plane, after each hole is joined to the outer loop by a bridge that crosses no edge.
	 */
	@Override
	public Pair<Mesh, Boolean> triangulate(double errorTol, boolean ccw) {
		// A degenerate outline yields an empty triangle mesh instead of failing.
		Vector3d n = getNormalIfValid(true);
		if (n == null)
			return new Pair<>(new Mesh(new Point3d[0], new int[0], (byte) 2), ccw);
		// With the end included, loops of 4 and 3 points give offsets {0, 4, 7}, so loop h covers
		// points offsets[h] to offsets[h+1]-1.
		int[] offsets = PolyUtil.getLoopOffsets(this, true);
		List<Point3d> all = new ArrayList<>();
		for (int m = 0; m < d_loops.length; m++)
			for (Point3d p : d_loops[m])
				all.add(p);
		Point3d[] points = all.toArray(new Point3d[0]);

		// 2D coordinates in the plane, counter-clockwise about n
		Vector3d u = Math.abs(n.x) < 0.9 ? new Vector3d(1, 0, 0) : new Vector3d(0, 1, 0);
		Vector3d v = new Vector3d();
		v.cross(n, u);
		v.normalize();
		u.cross(v, n);
		double[] x = new double[points.length], y = new double[points.length];
		for (int m = 0; m < points.length; m++) {
			x[m] = u.x * points[m].x + u.y * points[m].y + u.z * points[m].z;
			y[m] = v.x * points[m].x + v.y * points[m].y + v.z * points[m].z;
		}

		List<Integer> ring = new ArrayList<>();
		for (int m = offsets[0]; m < offsets[1]; m++)
			ring.add(m);
		// the holes reaching furthest in x first: each then sees a vertex of the ring bridged so far
		List<Integer> holes = new ArrayList<>();
		for (int h = 1; h < d_loops.length; h++)
			holes.add(h);
		holes.sort(Comparator
				.comparingDouble(h -> -IntStream.range(offsets[h], offsets[h + 1]).mapToDouble(m -> x[m]).max().getAsDouble()));
		for (int h : holes) {
			List<Integer> hole = new ArrayList<>();
			double area = 0;
			for (int m = offsets[h]; m < offsets[h + 1]; m++) {
				int next = m + 1 < offsets[h + 1] ? m + 1 : offsets[h];
				// Shoelace sum: a positive area means the hole runs counter-clockwise in the
				// plane, so it is reversed to make every hole run clockwise, opposite to the outer
				// ring.
				area += x[m] * y[next] - x[next] * y[m];
				hole.add(m);
			}
			if (area > 0)
				Collections.reverse(hole);
			int start = 0;
			for (int m = 1; m < hole.size(); m++)
				if (x[hole.get(m)] > x[hole.get(start)])
					start = m;
			int hv = hole.get(start);
			int best = -1;
			double bestDist = Double.POSITIVE_INFINITY;
			for (int r = 0; r < ring.size(); r++) {
				int rv = ring.get(r), pv = ring.get((r + ring.size() - 1) % ring.size()), nv = ring.get((r + 1) % ring.size());
				double dist = (x[rv] - x[hv]) * (x[rv] - x[hv]) + (y[rv] - y[hv]) * (y[rv] - y[hv]);
				// Picks the nearest ring vertex that the bridge enters from inside that vertex's
				// corner and that crosses no edge.
				if (dist < bestDist && locallyInside(x, y, pv, rv, nv, hv) && !crossesAny(x, y, rv, hv, ring, offsets))
					best = r;
				// bestDist is updated only when this r has just become the best.
				if (best == r)
					bestDist = dist;
			}
			// A hole with no valid bridge is skipped and so left out of the triangles.
			if (best < 0)
				continue;
			// The ring runs up to the bridge vertex, then the hole from start all the way back to
			// start, then the bridge vertex again and the rest; ring [0,1,2,3], best 1, hole
			// [5,6,4], start 0 gives [0,1,5,6,4,5,1,2,3].
			List<Integer> bridged = new ArrayList<>(ring.subList(0, best + 1));
			for (int m = 0; m <= hole.size(); m++)
				bridged.add(hole.get((start + m) % hole.size()));
			bridged.addAll(ring.subList(best, ring.size()));
			ring = bridged;
		}

		List<Integer> tris = new ArrayList<>();
		while (ring.size() > 3) {
			int ear = -1;
			for (int m = 0; m < ring.size() && ear < 0; m++) {
				int a = ring.get((m + ring.size() - 1) % ring.size()), b = ring.get(m), c = ring.get((m + 1) % ring.size());
				// Reflex or collinear corners, with a cross product of at most 1e-12, cannot be
				// ears.
				if (cross(x, y, a, b, c) <= 1e-12)
					continue;
				ear = m;
				// The candidate is rejected if another ring vertex lies in or on triangle a-b-c;
				// points at the same position as a corner, such as the duplicated bridge ends, are
				// skipped.
				for (int k : ring)
					if (x[k] != x[a] || y[k] != y[a])
						if ((x[k] != x[b] || y[k] != y[b]) && (x[k] != x[c] || y[k] != y[c]) && cross(x, y, a, b, k) >= -1e-12
								&& cross(x, y, b, c, k) >= -1e-12 && cross(x, y, c, a, k) >= -1e-12)
							ear = -1;
			}
			// If no ear is found the loop stops, and the remaining ring is left without triangles.
			if (ear < 0)
				break;
			tris.add(ring.get((ear + ring.size() - 1) % ring.size()));
			tris.add(ring.get(ear));
			tris.add(ring.get((ear + 1) % ring.size()));
			ring.remove(ear);
		}
		if (ring.size() == 3)
			tris.addAll(ring);
		int[] indices = new int[tris.size()];
		for (int m = 0; m < indices.length; m += 3) {
			indices[m] = tris.get(m);
			// When ccw is false, the second and third index of each triangle are swapped, which
			// reverses the winding.
			indices[m + 1] = tris.get(ccw ? m + 1 : m + 2);
			indices[m + 2] = tris.get(ccw ? m + 2 : m + 1);
		}
		return new Pair<>(new Mesh(points, indices, (byte) 2), ccw);
	}

	private static double cross(double[] x, double[] y, int a, int b, int c) {
		return (x[b] - x[a]) * (y[c] - y[a]) - (y[b] - y[a]) * (x[c] - x[a]);
	}

	/** true if the segment from b to p starts inside the ring's corner a-b-c, a vertex the ring may pass twice */
	private static boolean locallyInside(double[] x, double[] y, int a, int b, int c, int p) {
		// At a convex corner p must lie left of both edges; at a reflex corner, left of either
		// edge is enough.
		return cross(x, y, a, b, c) >= 0 ? cross(x, y, a, b, p) > 0 && cross(x, y, b, c, p) > 0
				: cross(x, y, a, b, p) > 0 || cross(x, y, b, c, p) > 0;
	}

	/** true if the segment p-q properly crosses an edge of the ring or of a hole, or passes through a vertex */
	private static boolean crossesAny(double[] x, double[] y, int p, int q, List<Integer> ring, int[] offsets) {
		List<int[]> edges = new ArrayList<>();
		for (int m = 0; m < ring.size(); m++)
			edges.add(new int[] { ring.get(m), ring.get((m + 1) % ring.size()) });
		for (int h = 1; h + 1 < offsets.length; h++)
			for (int m = offsets[h]; m < offsets[h + 1]; m++)
				edges.add(new int[] { m, m + 1 < offsets[h + 1] ? m + 1 : offsets[h] });
		for (int[] e : edges) {
			double d1 = cross(x, y, p, q, e[0]), d2 = cross(x, y, p, q, e[1]);
			double d3 = cross(x, y, e[0], e[1], p), d4 = cross(x, y, e[0], e[1], q);
			// A proper crossing means each segment's endpoints lie strictly on opposite sides of
			// the other segment.
			if (d1 * d2 < 0 && d3 * d4 < 0)
				return true;
			// An edge start lying on line p-q strictly between p and q also counts, since its
			// offsets to p and q then have a negative dot product.
			if (Math.abs(d1) <= 1e-12 && (x[e[0]] - x[p]) * (x[e[0]] - x[q]) + (y[e[0]] - y[p]) * (y[e[0]] - y[q]) < 0)
				return true;
		}
		return false;
	}
}
