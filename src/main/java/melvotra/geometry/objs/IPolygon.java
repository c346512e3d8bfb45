package melvotra.geometry.objs;

import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.function.IntToDoubleFunction;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.TriSurface;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.ManifoldSolid.PointClassify;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.IManipulatable;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.CancelledException;
import melvotra.util.theUtil;

// a polygon is a face
// polygons are planar and can have any number of loops (first must be outer loop, and any additional are inner holes)
public interface IPolygon extends IPlanarFace, IManipulatable {
	/**
	 * Loop 0 is the outer boundary and any further loops are holes.
	 */
	public int getNumLoops();

	// get number of points for a given loop ix
	// number of points must be >= 3 to be a valid polygon, and all points must be coplanar
	public int getNumPoints(int loopIx);

	public Point3d getPoint(int loopIx, int pointIx);

	public default Vector3d getNormal(boolean ccw) {
		Vector3d normal = getNormalIfValid(ccw);
		// An invalid polygon yields the zero vector here, never null. Use getNormalIfValid to
		// detect that case.
		return normal != null ? normal : GeomConstants.VEC3D_ZERO;
	}

	public default Point3d getCentroid() {
		return Util3D.simplePolygonCentroid(getLoop(0)); // TODO cut holes out
	}

	/**
	 * The area is the outer loop minus every hole, e.g. an outer loop of 10 with holes of 2 and 3
	 * gives 5. With no loops it is 0.
	 */
	public default double getArea() {
		double area = 0;
		int nloops = getNumLoops();
		if (nloops >= 1) {
			IntToDoubleFunction getLoopArea = loopIx -> Util3D.simplePolygonArea(getLoop(loopIx));
			area += getLoopArea.applyAsDouble(0); // outer boundary is positive
			for (int m = 1; m < nloops; m++)
				area -= getLoopArea.applyAsDouble(m); // inner holes are negative
		}
		return area;
	}

	public default List<Point3d> getLoop(int ix) {
		return theUtil.toList(i -> getPoint(ix, i), getNumPoints(ix));
	}

	public Vector3d getNormalIfValid(boolean ccw);

	@Override
	public IPolygon transform(TransformInfo ti, int options);

	@Override
	public IPolygon optimize(IPointOptimizer pool);

	@Override
	public IPolygon flipOrient();

	@Override
	default void pickBox(Object source, IIsectFilter filter, ConvexHull region, IBoxCollector isects)
			throws CancelledException {
		PolyUtil.pickBox(source, 0, this, filter, region, isects);
	}

	@Override
	default void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, Point3d rayBegin,
			Vector3d rayDirN, double maxDist, ITest<AABox> tester) {
		PolyUtil.pickPoints(this, isects, filter, source, rayBegin, rayDirN, maxDist, tester);
	}

	@Override
	default Point3d project(Point3d p) {
		// The point is projected onto the polygon's plane, so a result may lie outside the
		// polygon's loops.
		return getPlane(true).projectOntoPlane(p);
	}

	@Override
	default PointClassify classify(Point3d p, double tol) {
		return PolyUtil.classify(this, p, tol);
	}

	@Override
	default Collection<? extends IHandle> generateManipHandles() {
		return PolyUtil.generateManipHandles(this);
	}

	@Override
	default IPolygon toPoly(double edgeTol) {
		// edgeTol is ignored, because a polygon already has the polygonal form.
		return this;
	}

	@Override
	default void getBoundary(List<ICurve> boundary) {
		PolyUtil.getBoundary(boundary, this);
	}

	default int getNumVerts() {
		return PolyUtil.getNumVerts(this);
	}

	@Override
	default boolean getBakeTransform() {
		return true;
	}

	// gets random points on the polygon, (whether or not on the boundary)
	public default Supplier<Point3d> getPointGenerator(Random r) {
		// Random points are sampled from a triangulation of the polygon at tolerance 0.
		Mesh tris = triangulate(0);
		TriSurface gen = new TriSurface();
		gen.addTris(tris.vertices, tris.indices);
		return gen.getPointGenerator(r);
	}

	// gets random points on the polygon
	// if allowEdges is set to false, getPointGenerator will attempt to generate interior points (if possible)
	// note currently if generator generated point may be on the edge, it may simply ignore point
	public default Supplier<Point3d> getPointGenerator(Random r, boolean allowEdges, double tol) {
		Supplier<Point3d> gen = getPointGenerator(r);

		if (allowEdges)
			return gen;

		// Up to 10 samples are tried. A null sample still uses one of those attempts, and if none
		// is classified INSIDE the supplier returns null, so callers must check each result.
		return () -> {
			for (int m = 0; m < 10; m++) {
				Point3d p = gen.get();
				if (p == null)
					continue;

				PointClassify pc = classify(p, tol);
				if (pc == PointClassify.INSIDE)
					return p;
			}
			return null;
		};
	}

}
