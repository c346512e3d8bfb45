/*
 * Classifies a point as inside, on the boundary of, or outside a solid given by its faces, by
 * casting a ray and counting face hits. Faces can be indexed in an RTree built once at
 * construction, and without it find falls back to every face of the solid. classify takes a ray
 * direction from a Random seeded with 1, so the same point always gets the same direction. It
 * clips the ray to the bounding box, gathers candidate faces along it and counts their hits: an
 * odd total is inside, an even one outside, and a hit at the start point is on the boundary.
 */
package melvotra.geometry.objs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Inter3D;
import melvotra.geometry.LineSegRTreeTest;
import melvotra.geometry.RTree;
import melvotra.geometry.Util3D;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.IsectInfo;
import melvotra.util.TaskProgress;

// represents a solid whose bounding faces make up a single volume
// Contrary to the name it does not check for manifold-ness, it is up to the user to enforce that
// the solid may contain voids, made up of multiple shells
public class ManifoldSolid {
	public static enum PointClassify {
		INSIDE(true), ON_BOUNDARY(true), OUTSIDE(false);
		/**
		 * True for INSIDE and ON_BOUNDARY, so a point on the boundary counts as contained.
		 */
		public final boolean positive;

		PointClassify(boolean positive) {
			this.positive = positive;
		}
	}

	public final IGeom solid;
	public final AABox bounds;
	public final RTree<IFace> search;

	public ManifoldSolid(IGeom solid, boolean calcRTree) {
		this(solid, solid.getBoundingBox(new AABox()), calcRTree);
	}

	public ManifoldSolid(IGeom solid, AABox bounds, boolean calcRTree) {
		this(solid, bounds, calcRTree ? calcRTree(solid) : null);
	}

	public ManifoldSolid(IGeom solid, AABox bounds, RTree<IFace> search) {
		this.solid = solid;
		this.bounds = bounds;
		this.search = search;
	}

	public Collection<IFace> find(ITest<AABox> test) {
		if (search != null) {
			List<IFace> result = new ArrayList<>();
			// The RTree callback passes each face with a test outcome, and only faces whose
			// outcome is positive are kept.
			search.find(test, (f, c) -> {
				if (c.positive)
					result.add(f);
			});
			return result;
		}
		return GeomUtil.explode(solid, IFace.class);
	}

	private static RTree<IFace> calcRTree(IGeom solid) {
		RTree<IFace> tree = new RTree<>();
		for (IFace face : GeomUtil.explode(solid, IFace.class)) {
			AABox bounds = face.getBoundingBox(new AABox());
			// Faces with invalid bounds are left out of the tree, so find skips them when a tree
			// exists but returns them in the fallback.
			if (bounds.isValid())
				tree.insert(bounds, face);
		}
		return tree;
	}

	public PointClassify classify(Point3d p, double tol) {
		Random random = new Random(1);
		Vector3d testVec = Util3D.newRandomVector(random);
		return classify(this, p, testVec, tol);
	}

	private static PointClassify classify(ManifoldSolid solid, Point3d rayp, Vector3d raydir, double tol) {
		final AABox bounds = solid.bounds;
		// A point outside the box grown by tol is outside with no ray test.
		if (!bounds.contains(rayp, tol))
			return PointClassify.OUTSIDE;

		double[] rayIsects = Inter3D.rayAABoxIsect(rayp, raydir, bounds.getMin(), bounds.getMax(), tol);
		if (rayIsects != null) {
			// rayIsects[1] is used as the ray parameter where the ray leaves the box, giving the
			// far point p2.
			Point3d p2 = Util3D.linePoint(rayp, raydir, rayIsects[1]);

			ITest<AABox> tester;
			Collection<IFace> potFaces;
			// When the exit point equals the start within tol, candidate faces are chosen by a box
			// around the single point, not by a zero-length segment.
			if (rayp.epsilonEquals(p2, tol)) {
				tester = new AABox(rayp);
				potFaces = solid.find(tester);
			} else {
				tester = new LineSegRTreeTest(rayp, p2);
				potFaces = solid.find(tester);
			}
			// The test segment reaches twice the exit parameter and at least 1: an exit at t=3
			// gives t=6, and an exit at t=0.2 gives t=1.
			double p2t = Math.max(1.0, rayIsects[1] * 2);
			return classify(potFaces, new LineSeg(rayp, Util3D.linePoint(rayp, raydir, p2t)), tester, tol);
		}
		return PointClassify.OUTSIDE;
	}

	/**
	 * A single progress object shared by every classify call and handed to faces through the
	 * collector.
	 */
	private static final TaskProgress s_progress = new TaskProgress();
	private static final Object s_dummySrc = new Object();
	/**
	 * Accepts every object and intersection but only FACE hits, so only face hits are gathered
	 * into the count.
	 */
	private static final IIsectFilter s_faceIsectFilter = new IIsectFilter() {

		@Override
		public boolean acceptPickObject(Object obj) {
			return true;
		}

		@Override
		public boolean acceptPickObjType(Class type) {
			return true;
		}

		@Override
		public boolean acceptIntersection(IsectInfo info) {
			return true;
		}

		@Override
		public boolean acceptGeomType(Object source, GeomType type) {
			return type == GeomType.FACE;
		}
	};

	private static PointClassify classify(Collection<IFace> faces, LineSeg testCurve, ITest<AABox> tester, double tol) {
		int numIsects = 0;
		List<Point3d> isectPoints = new ArrayList<>();
		IIsectCollector isects = new IIsectCollector() {
			@Override
			public TaskProgress getProgress() {
				return s_progress;
			}

			@Override
			public void addInfinite(Object obj, Point3d p, GeomType type, IPrimitive prim) {
			}

			@Override
			public void addFace(Object obj, Point3d p, int primIx, Supplier<IFace> getPrim,
					Supplier<Vector3d> getNormal) {
				isectPoints.add(p);
			}

			@Override
			public void addNonFace(Object obj, Point3d p, GeomType type) {
				isectPoints.add(p);
			}
		};
		final Vector3d testCurveDir = testCurve.getTangent(0, Orient.POSITIVE, true);
		final double testCurveLen = testCurve.length();
		for (IFace face : faces) {
			isectPoints.clear();
			face.pickPoints(isects, s_faceIsectFilter, s_dummySrc, testCurve.p1, testCurveDir, testCurveLen, tester);
			// Only the nearest hit on each face is checked: if it lies at the start point within
			// tol, the point is on that face.
			if (!isectPoints.isEmpty()) {
				double mint = isectPoints.stream().mapToDouble(p -> Util3D.tOnLineSeg(testCurve.p1, testCurve.p2, p))
						.min().getAsDouble();
				if (testCurve.get(mint).epsilonEquals(testCurve.p1, tol))
					return PointClassify.ON_BOUNDARY;
				// Every hit on a face is added, so a face hit twice adds two; three faces hit once
				// each give 3, which is odd, so INSIDE.
				numIsects += isectPoints.size();
			}
		}
		return (numIsects % 2) != 0 ? PointClassify.INSIDE : PointClassify.OUTSIDE;
	}

}
