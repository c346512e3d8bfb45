/*
 * A straight segment from p1 to p2 used as a two-vertex linear curve, where t=0 is p1 and t=1 is
 * p2. Point, tangent, projection and picking queries delegate to Util3D and Inter3D. Transform,
 * optimize, trim, reverse and negate give a new segment instead of changing the final endpoints,
 * and the first three return this when nothing would change.
 */
package melvotra.geometry.objs;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Util3D;
import melvotra.geometry.manip.IManipulatable;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.CancelledException;

public class LineSeg extends ACurve implements ILinearCurve, IManipulatable, IParametricCurve {
	static final long serialVersionUID = 1L;

	public final Point3d p1;
	public final Point3d p2;

	public LineSeg(Point3d p1, Point3d p2) {
		this.p1 = p1;
		this.p2 = p2;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof LineSeg))
			return false;
		return equals((LineSeg) obj, true);
	}

	public boolean equals(LineSeg seg, boolean compareOrient) {
		if (seg == this)
			return true;

		// Without orientation a segment also equals its reverse, so (A,B) matches (B,A).
		if (!compareOrient)
			return (p1.equals(seg.p1) && p2.equals(seg.p2)) || (p1.equals(seg.p2) && p2.equals(seg.p1));

		return p1.equals(seg.p1) && p2.equals(seg.p2);
	}

	@Override
	public int getNumVerts() {
		return 2;
	}

	@Override
	public Point3d getVert(int ix) {
		// Any index other than 0 returns p2.
		return ix == 0 ? p1 : p2;
	}

	public double getT(Point3d p) {
		return Util3D.tOnLineSeg(p1, p2, p);
	}

	@Override
	public Point3d get(double t) {
		return Util3D.linesegPoint(p1, p2, t);
	}

	@Override
	public LineSeg optimize(IPointOptimizer pool) {
		Point3d np1 = pool.getExisting(p1);
		Point3d np2 = pool.getExisting(p2);
		// Returns this only when the pool hands back the same instances; equal but distinct points
		// still give a new segment.
		return np1 == p1 && np2 == p2 ? this : new LineSeg(np1, np2);
	}

	@Override
	public AABox getBoundingBox(AABox aabb) {
		aabb.add(p1);
		aabb.add(p2);
		return aabb;
	}

	@Override
	public Vector3d getTangent(double t, Orient orient, boolean normalize) {
		// The result does not depend on t because the segment is straight; NEGATIVE and any other
		// orient value point from p2 to p1.
		Vector3d tan;
		switch (orient) {
		case POSITIVE:
			tan = Util3D.vector(p1, p2);
			break;
		case NEGATIVE:
		default:
			tan = Util3D.vector(p2, p1);
			break;
		}
		if (normalize)
			Util3D.safeNormalize(tan, 1e-9);
		return tan;
	}

	public Point3d evaluate(double t) {
		// The ends return copies of p1 and p2, so callers may change the result without altering
		// this segment; other t values use linesegPoint, as get does.
		if (t == 0)
			return new Point3d(p1);
		if (t == 1)
			return new Point3d(p2);
		return Util3D.linesegPoint(p1, p2, t);
	}

	public LineSeg negate() {
		return new LineSeg(p2, p1);
	}

	public LineSeg trim(double t1, double t2) {
		// The full range returns this; trim(0.25, 0.75) gives a new segment between the quarter
		// and three-quarter points.
		if (t1 == 0 && t2 == 1)
			return this;
		return new LineSeg(evaluate(t1), evaluate(t2));
	}

	public double length() {
		return p1.distance(p2);
	}

	public double lengthSq() {
		return p1.distanceSquared(p2);
	}

	@Override
	public boolean getBakeTransform() {
		return true;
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
	public LineSeg transform(TransformInfo ti, int options) {
		if (ti.isIdentity())
			return this;
		Matrix4d xform = ti.getMatrix();
		return new LineSeg(Util3D.xform(xform, p1), Util3D.xform(xform, p2));
	}

	@Override
	public Mesh getSegments(double errorTol) {
		Point3d[] points = { p1, p2 };
		return new Mesh(points, new int[] { 0, 1 }, (byte) 1);
	}

	@Override
	public void pickBox(Object source, IIsectFilter filter, ConvexHull region, IBoxCollector isects)
			throws CancelledException {
		if (!filter.acceptGeomType(source, GeomType.EDGE))
			return;

		// Box picking reports the whole segment as one hit, with no point, when the region touches
		// it within 1e-6.
		if (region.intersectsLineSeg(p1, p2, 1e-6))
			isects.addNonFace(source);
	}

	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, Point3d rayBegin,
			Vector3d rayDirN, double maxDist, ITest<AABox> tester) {
		// endpoints
		if (filter.acceptGeomType(source, GeomType.EDGE_VERTEX)) {
			isects.addNonFace(source, p1, GeomType.EDGE_VERTEX);
			isects.addNonFace(source, p2, GeomType.EDGE_VERTEX);
		}
		// line seg
		if (filter.acceptGeomType(source, GeomType.EDGE)) {
			// isect[1] is passed to linesegPoint as the segment parameter, so the hit point is on
			// the segment.
			double[] isect = Inter3D.rayLineSegProximityT(rayBegin, rayDirN, maxDist, p1, p2, 1e-6);
			if (isect != null) {
				Point3d ip = Util3D.linesegPoint(p1, p2, isect[1]);
				isects.addNonFace(source, ip, GeomType.EDGE);
			}
		}
	}

	@Override
	public Point3d project(Point3d p, double tol) {
		return Inter3D.nearestPointOnLineSeg(p1, p2, p);
	}

	@Override
	public ILinearCurve newCurve(Point3d... points) {
		// Only the first two points are used, and the length check runs only when assertions are
		// enabled.
		assert (points.length == 2);
		return new LineSeg(points[0], points[1]);
	}

	@Override
	public LineSeg reverse() {
		return new LineSeg(p2, p1);
	}
}
