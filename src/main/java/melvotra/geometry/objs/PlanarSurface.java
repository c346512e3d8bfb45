/*
 * Treats an unbounded plane as a face, with no boundary curves and no triangles, and every point
 * counts as inside. Projection and ray picking work straight on the plane. The bounding box covers
 * all space, except for a plane perpendicular to a coordinate axis, where it flattens to a slab at
 * that axis value. Flipping and transforming give new surfaces, because the plane field is final.
 */
package melvotra.geometry.objs;

import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.objs.ManifoldSolid.PointClassify;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.CancelledException;
import melvotra.util.Pair;
import melvotra.util.theUtil;

public class PlanarSurface extends AFace {
	private static final long serialVersionUID = 1L;

	public final Plane3d plane;

	public PlanarSurface(Plane3d plane) {
		this.plane = plane;
	}

	@Override
	public PlanarSurface flipOrient() {
		return new PlanarSurface(plane.negate());
	}

	/**
	 * A box covering all space, used when no axis-aligned slab applies.
	 */
	private static final AABox s_infBox = new AABox(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
			Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);

	@Override
	public AABox getBoundingBox(AABox aabb) {
		// Components are tested against zero with a 1e-9 tolerance; for x=0, y=0, z=1, w=-5 the
		// first branch gives a box flat at z = -(1)(-5) = 5 and infinite in x and y.
		boolean x0 = theUtil.eq0(plane.x, 1e-9);
		boolean y0 = theUtil.eq0(plane.y, 1e-9);
		if (x0 && y0) {
			aabb.add(new AABox(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, -plane.z * plane.w,
					Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, -plane.z * plane.w));
			return aabb;
		}
		boolean z0 = theUtil.eq0(plane.z, 1e-9);
		// Same for a normal along y, giving a slab of constant y.
		if (x0 && z0) {
			aabb.add(new AABox(Double.NEGATIVE_INFINITY, -plane.y * plane.w, Double.NEGATIVE_INFINITY,
					Double.POSITIVE_INFINITY, -plane.y * plane.w, Double.POSITIVE_INFINITY));
			return aabb;
		}
		if (y0 && z0) {
			aabb.add(new AABox(-plane.x * plane.w, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
					-plane.x * plane.w, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY));
			return aabb;
		}
		// A plane at any other angle reaches every coordinate, so only the all-infinite box bounds
		// it.
		aabb.add(s_infBox);
		return aabb;
	}

	/**
	 * Adds nothing, because a plane has no edges.
	 */
	@Override
	public void getBoundary(List<ICurve> boundary) {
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
	public IFace optimize(IPointOptimizer pool) {
		return this;
	}

	@Override
	public IFace transform(TransformInfo ti, int options) {
		if (ti.isIdentity())
			return this;
		// An identity transform reuses this; any other matrix is applied to the plane itself.
		return new PlanarSurface(plane.transformBy(ti.getMatrix()));
	}

	@Override
	public Pair<Mesh, Boolean> triangulate(double errorTol, boolean ccw) {
		// Gives empty point and index arrays, and hands back the ccw flag it was given.
		return new Pair<>(new Mesh(new Point3d[0], new int[0], (byte) 2), ccw);
	}

	@Override
	public void pickBox(Object source, IIsectFilter filter, ConvexHull region, IBoxCollector isects)
			throws CancelledException {
		// only face selection allowed
		if (filter.acceptGeomType(source, GeomType.FACE)) {
			// TODO face frustum intersection
		}
	}

	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, Point3d rayBegin,
			Vector3d rayDirN, double maxDist, ITest<AABox> tester) {
		// only face selection allowed
		if (filter.acceptGeomType(source, GeomType.FACE)) {
			// A ray hit within maxDist at 1e-6 tolerance is reported as face primitive 0, with the
			// face and its normal supplied on demand.
			Point3d p = Inter3D.rayPlaneIntersection(rayBegin, rayDirN, maxDist, plane, 1e-6);
			if (p != null)
				isects.addFace(source, p, 0, () -> this, plane::getNormal);
		}
	}

	@Override
	public Point3d project(Point3d p) {
		return plane.projectOntoPlane(p);
	}

	@Override
	public PointClassify classify(Point3d p, double tol) {
		// planar surfaces have no bounds
		return PointClassify.INSIDE;
	}
}
