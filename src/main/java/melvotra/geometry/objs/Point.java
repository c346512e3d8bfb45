/*
 * Wraps one point as a primitive counted under type bit 4, and it is picked as a vertex both by
 * ray and by region.
 */
package melvotra.geometry.objs;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.CancelledException;

/**
 * A single point, a point primitive (type bit 4).
 */
public class Point implements IPrimitive {
	private static final long serialVersionUID = 1L;

	public final Point3d p;

	public Point(Point3d p) {
		this.p = p;
	}

	@Override
	public Point optimize(IPointOptimizer pool) {
		Point3d np = pool.getExisting(p);
		// Returns this when the pool already holds this very object, so an unchanged point is not
		// rebuilt.
		return np == p ? this : new Point(np);
	}

	@Override
	public AABox getBoundingBox(AABox aabb) {
		return aabb.add(p);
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
	public Point transform(TransformInfo ti, int options) {
		// For the identity the same object is returned; otherwise the point is mapped through the
		// transform's matrix.
		return ti.isIdentity() ? this : new Point(Util3D.xform(ti.getMatrix(), p));
	}

	@Override
	public boolean isAxisAlignedBlock(TransformInfo parentXform) {
		return false;
	}

	@Override
	public boolean isShell() {
		return false;
	}

	@Override
	public int getNumPrims(int types) {
		return (types & 4) != 0 ? 1 : 0;
	}

	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, Point3d rayBegin, Vector3d rayDirN,
			double maxDist, ITest<AABox> tester) {
		// The ray, distance and tester are not consulted: the point is reported whenever the
		// filter accepts vertices.
		if (filter.acceptGeomType(source, GeomType.VERTEX))
			isects.addNonFace(source, p, GeomType.VERTEX);
	}

	@Override
	public void pickBox(Object source, IIsectFilter filter, ConvexHull region, IBoxCollector isects) throws CancelledException {
		// The filter is checked first, so the containment test, which uses a 1e-6 tolerance, runs
		// only for accepted vertices.
		if (filter.acceptGeomType(source, GeomType.VERTEX) && region.contains(p, 1e-6))
			isects.addNonFace(source);
	}
}
