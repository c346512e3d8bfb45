/*
 * Wraps another linear curve and marks it closed. Every geometry, bounds, freedom and pick call
 * passes straight to the wrapped curve, and only isClosed answers differently. Methods that make a
 * new curve wrap their result again, so transformed, optimized, reversed or rebuilt copies stay
 * closed.
 */
package melvotra.geometry.objs;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.CancelledException;

/**
 * A linear curve that ends where it begins, seen as closed.
 */
public class ClosedLinearCurve extends ACurve implements ILinearCurve {
	private static final long serialVersionUID = 1L;

	/**
	 * Supplies all vertices and geometry; the wrapper adds no vertex joining the last point to the
	 * first.
	 */
	public final ILinearCurve curve;

	public ClosedLinearCurve(ILinearCurve curve) {
		this.curve = curve;
	}

	@Override
	public boolean isClosed() {
		// Overrides ACurve's false; this is the only answer the wrapper changes.
		return true;
	}

	@Override
	public int getNumVerts() {
		return curve.getNumVerts();
	}

	@Override
	public Point3d getVert(int ix) {
		return curve.getVert(ix);
	}

	@Override
	public ILinearCurve transform(TransformInfo ti, int options) {
		// When the wrapped curve returns itself, this wrapper is returned as is, so an unchanged
		// curve keeps its identity and nothing new is built.
		ILinearCurve ncurve = curve.transform(ti, options);
		return ncurve == curve ? this : new ClosedLinearCurve(ncurve);
	}

	@Override
	public ILinearCurve optimize(IPointOptimizer pool) {
		ILinearCurve ncurve = curve.optimize(pool);
		// Same identity test as transform.
		return ncurve == curve ? this : new ClosedLinearCurve(ncurve);
	}

	@Override
	public ILinearCurve newCurve(Point3d... verts) {
		// The rebuilt curve is wrapped too, so it stays closed.
		return new ClosedLinearCurve(curve.newCurve(verts));
	}

	@Override
	public ILinearCurve reverse() {
		return new ClosedLinearCurve(curve.reverse());
	}

	@Override
	public Point3d get(double t) {
		return curve.get(t);
	}

	@Override
	public Vector3d getTangent(double t, Orient orient, boolean normalize) {
		return curve.getTangent(t, orient, normalize);
	}

	@Override
	public Point3d project(Point3d p, double tol) {
		return curve.project(p, tol);
	}

	@Override
	public Mesh getSegments(double errorTol) {
		return curve.getSegments(errorTol);
	}

	@Override
	public AABox getBoundingBox(AABox aabb) {
		return curve.getBoundingBox(aabb);
	}

	@Override
	public IDOF getDOF() {
		return curve.getDOF();
	}

	@Override
	public IDOF getRetainingDOF() {
		return curve.getRetainingDOF();
	}

	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, Point3d rayBegin, Vector3d rayDirN,
			double maxDist, ITest<AABox> tester) {
		curve.pickPoints(isects, filter, source, rayBegin, rayDirN, maxDist, tester);
	}

	@Override
	public void pickBox(Object source, IIsectFilter filter, ConvexHull region, IBoxCollector isects) throws CancelledException {
		curve.pickBox(source, filter, region, isects);
	}
}
