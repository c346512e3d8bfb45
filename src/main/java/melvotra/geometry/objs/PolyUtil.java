package melvotra.geometry.objs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.IntStream;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.objs.ManifoldSolid.PointClassify;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.PlanarConstraint;
import melvotra.util.CancelledException;
import melvotra.util.Pair;

/**
 * Polygon construction, loops, classification, picking and handles.
 */
public class PolyUtil {
	/** a polygon of the points, loop m starting at offsets[m] */
	public static IPolygon newPoly(Point3d[] points, int[] offsets) {
		// Each loop runs from its offset to the next offset, and the last one to points.length.
		// With 7 points and offsets {0,4}, the loops have 4 and 3 points. Offsets must ascend.
		Point3d[][] loops = new Point3d[offsets.length][];
		for (int m = 0; m < offsets.length; m++) {
			int end = m + 1 < offsets.length ? offsets[m + 1] : points.length;
			loops[m] = new Point3d[end - offsets[m]];
			System.arraycopy(points, offsets[m], loops[m], 0, end - offsets[m]);
		}
		return new Polygon(loops);
	}

	/** a polygon of the loops, the first the outer one */
	public static IPolygon newPoly(Point3d[][] loops) {
		return new Polygon(loops);
	}

	/** @return where each loop starts among all the points, and the number of points after them if withEnd */
	public static int[] getLoopOffsets(IPolygon poly, boolean withEnd) {
		// offsets[0] stays 0. Loops of 4 and 3 points give {0,4}, or {0,4,7} with the end.
		int[] offsets = new int[poly.getNumLoops() + (withEnd ? 1 : 0)];
		for (int m = 1; m < offsets.length; m++)
			offsets[m] = offsets[m - 1] + poly.getNumPoints(m - 1);
		return offsets;
	}

	/** @return new arrays of the loops' points, the points copied if copyPoints */
	public static Point3d[][] getLoops(IPolygon poly, boolean copyPoints) {
		Point3d[][] loops = new Point3d[poly.getNumLoops()][];
		for (int m = 0; m < loops.length; m++) {
			loops[m] = new Point3d[poly.getNumPoints(m)];
			for (int n = 0; n < loops[m].length; n++)
				loops[m][n] = copyPoints ? new Point3d(poly.getPoint(m, n)) : poly.getPoint(m, n);
		}
		return loops;
	}

	public static int getNumVerts(IPolygon poly) {
		int count = 0;
		for (int m = 0; m < poly.getNumLoops(); m++)
			count += poly.getNumPoints(m);
		return count;
	}

	/** ON_BOUNDARY within tol of an edge, else INSIDE when in the plane within tol and inside an odd number of loops */
	public static PointClassify classify(IPolygon poly, Point3d p, double tol) {
		Vector3d n = poly.getNormal(true);
		// A point farther than tol from the plane is OUTSIDE before any edge is looked at.
		if (Math.abs(poly.getPlane(true).distance(p)) > tol)
			return PointClassify.OUTSIDE;
		// drop the normal's largest axis
		int drop = Math.abs(n.x) >= Math.abs(n.y) && Math.abs(n.x) >= Math.abs(n.z) ? 0 : Math.abs(n.y) >= Math.abs(n.z) ? 1 : 2;
		double[] q = new double[3];
		p.get(q);
		boolean inside = false;
		for (int m = 0; m < poly.getNumLoops(); m++) {
			int size = poly.getNumPoints(m);
			for (int k = 0; k < size; k++) {
				Point3d a = poly.getPoint(m, k), b = poly.getPoint(m, (k + 1) % size);
				// The boundary is tested in 3D and returns at once, so points on an edge never
				// depend on the crossing count.
				if (Inter3D.nearestPointOnLineSeg(a, b, p).distance(p) <= tol)
					return PointClassify.ON_BOUNDARY;
				double[] pa = new double[3], pb = new double[3];
				a.get(pa);
				b.get(pb);
				int i = (drop + 1) % 3, j = (drop + 2) % 3;
				// Even-odd ray cast toward +i. An edge counts when it straddles q[j], with one end
				// strictly above, so a vertex on the ray counts once. The crossing must also lie
				// beyond q[i]. Straddling makes pb[j] - pa[j] nonzero. Holes flip the same parity,
				// so a point in a hole ends up OUTSIDE.
				if ((pa[j] > q[j]) != (pb[j] > q[j]) && q[i] < pa[i] + (q[j] - pa[j]) * (pb[i] - pa[i]) / (pb[j] - pa[j]))
					inside = !inside;
			}
		}
		return inside ? PointClassify.INSIDE : PointClassify.OUTSIDE;
	}

	/** the face when the region meets it, else its edges or vertices in the region */
	public static void pickBox(Object source, int primIx, IPolygon poly, IIsectFilter filter, ConvexHull region,
			IBoxCollector isects) throws CancelledException {
		// The face is reported only when the region meets the outer loop and does not lie wholly
		// inside one hole.
		if (filter.acceptGeomType(source, GeomType.FACE) && region.intersectsPolygon(poly.getLoop(0), 1e-6)
				&& IntStream.range(1, poly.getNumLoops()).noneMatch(m -> inHole(poly, m, region))) {
			// The centroid and normal are computed only if the collector asks for them.
			isects.addFace(source, primIx, () -> new Pair<>(poly.getCentroid(), poly.getNormal(true)));
			return;
		}
		boolean edges = filter.acceptGeomType(source, GeomType.FACE_EDGE);
		boolean verts = filter.acceptGeomType(source, GeomType.FACE_VERTEX);
		for (int m = 0; m < poly.getNumLoops(); m++) {
			int size = poly.getNumPoints(m);
			for (int k = 0; k < size; k++) {
				Point3d a = poly.getPoint(m, k);
				// The first vertex or edge found in the region reports the source once and stops
				// the search.
				if ((verts && region.contains(a, 1e-6)) || (edges && region.intersectsLineSeg(a, poly.getPoint(m, (k + 1) % size), 1e-6))) {
					isects.addNonFace(source);
					return;
				}
			}
		}
	}

	/** true when the region meets loop m's area but none of its edges, so meets the polygon only inside that hole */
	private static boolean inHole(IPolygon poly, int m, ConvexHull region) {
		// A region crossing any edge of the hole also meets the face around it, so it is not only
		// in the hole.
		int size = poly.getNumPoints(m);
		for (int k = 0; k < size; k++)
			if (region.intersectsLineSeg(poly.getPoint(m, k), poly.getPoint(m, (k + 1) % size), 1e-6))
				return false;
		return region.intersectsPolygon(poly.getLoop(m), 1e-6);
	}

	/** the face where the ray crosses it inside, the points of its edges nearest the ray, its vertices and centroid */
	public static void pickPoints(IPolygon poly, IIsectCollector isects, IIsectFilter filter, Object source, Point3d rayBegin,
			Vector3d rayDirN, double maxDist, ITest<AABox> tester) {
		// Polygons whose box fails the tester are skipped before any ray work.
		if (!tester.test(poly.getBoundingBox(new AABox())).positive)
			return;
		if (filter.acceptGeomType(source, GeomType.FACE)) {
			Plane3d plane = poly.getPlane(true);
			Point3d p = Inter3D.rayPlaneIntersection(rayBegin, rayDirN, maxDist, plane, 1e-6);
			// Face hits carry primitive index 0; Mesh puts its own index in their place.
			if (p != null && classify(poly, p, 1e-6).positive)
				isects.addFace(source, p, 0, () -> poly, plane::getNormal);
		}
		boolean edges = filter.acceptGeomType(source, GeomType.FACE_EDGE);
		boolean verts = filter.acceptGeomType(source, GeomType.FACE_VERTEX);
		for (int m = 0; m < poly.getNumLoops(); m++) {
			int size = poly.getNumPoints(m);
			for (int k = 0; k < size; k++) {
				Point3d a = poly.getPoint(m, k), b = poly.getPoint(m, (k + 1) % size);
				if (verts)
					isects.addNonFace(source, a, GeomType.FACE_VERTEX);
				// t[1] is the parameter along a-b of the point nearest the ray.
				double[] t = edges ? Inter3D.rayLineSegProximityT(rayBegin, rayDirN, maxDist, a, b, 1e-6) : null;
				if (t != null)
					isects.addNonFace(source, Util3D.linesegPoint(a, b, t[1]), GeomType.FACE_EDGE);
			}
		}
		if (filter.acceptGeomType(source, GeomType.FACE_CENTROID))
			isects.addNonFace(source, poly.getCentroid(), GeomType.FACE_CENTROID);
	}

	/** a handle for each vertex, moved within the polygon's plane */
	public static Collection<IHandle> generateManipHandles(IPolygon poly) {
		List<IHandle> handles = new ArrayList<>();
		for (int m = 0; m < poly.getNumLoops(); m++)
			for (int n = 0; n < poly.getNumPoints(m); n++)
				handles.add(new VertHandle(poly, m, n));
		return handles;
	}

	/** adds a LineSeg for each edge of each loop */
	public static void getBoundary(List<ICurve> boundary, IPolygon poly) {
		for (int m = 0; m < poly.getNumLoops(); m++) {
			int size = poly.getNumPoints(m);
			for (int n = 0; n < size; n++)
				boundary.add(new LineSeg(poly.getPoint(m, n), poly.getPoint(m, (n + 1) % size)));
		}
	}

	/**
	 * Holds the polygon its last modify produced, so each move builds on the ones before it.
	 */
	private static class VertHandle implements IHandle {
		private IPolygon d_poly;
		private final int d_loop;
		private final int d_vert;

		public VertHandle(IPolygon poly, int loop, int vert) {
			d_poly = poly;
			d_loop = loop;
			d_vert = vert;
		}

		@Override
		public boolean equals(Object obj) {
			// Equality and hash use only loop and vertex index, never the polygon.
			return obj == this || (obj instanceof VertHandle && ((VertHandle) obj).d_loop == d_loop && ((VertHandle) obj).d_vert == d_vert);
		}

		@Override
		public int hashCode() {
			return 31 * d_loop + d_vert;
		}

		@Override
		public IGeomNode getGeom() {
			return GeomNodeUtil.newNode(new Point(d_poly.getPoint(d_loop, d_vert)));
		}

		@Override
		public Pair<SnapMode, IIsectFilter> getPickFilter() {
			return null;
		}

		@Override
		public ISnapConstraint getConstraint(Point3d handleLoc) {
			// Takes the plane of the current polygon, which follows any earlier modify.
			return new PlanarConstraint(d_poly.getPlane(true));
		}

		@Override
		public void begin(Point3d handleLoc, ISnapConstraint constraint) {
		}

		@Override
		public IPolygon modify(Point3d newLoc) {
			// New loop arrays leave the previous polygon unchanged; only the points are shared.
			Point3d[][] loops = getLoops(d_poly, false);
			loops[d_loop][d_vert] = newLoc;
			d_poly = newPoly(loops);
			return d_poly;
		}

		@Override
		public IPolygon end() {
			return d_poly;
		}
	}
}
