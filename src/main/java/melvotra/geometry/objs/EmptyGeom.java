/*
 * Stands for geometry with no content: bounds, explode and every pick and search add nothing,
 * while transform and optimize return the same object. Serialization resolves back to the one
 * shared instance, so identity checks against INSTANCE still hold after a round trip.
 * GeomUtil.group returns it for an empty list.
 */
package melvotra.geometry.objs;

import java.io.ObjectStreamException;
import java.util.Collection;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.IIsectFilter;

/**
 * Geometry with nothing in it. There is one, {@link #INSTANCE}.
 */
public class EmptyGeom implements IGeom {
	private static final long serialVersionUID = 1L;

	public static final EmptyGeom INSTANCE = new EmptyGeom();

	private EmptyGeom() {
	}

	/**
	 * Java serialization calls this after reading and substitutes INSTANCE for the copy it just
	 * read, so no second empty geometry comes into use.
	 */
	private Object readResolve() throws ObjectStreamException {
		return INSTANCE;
	}

	@Override
	public IGeom optimize(IPointOptimizer pool) {
		return this;
	}

	/**
	 * The box comes back as given, so a box grown over several geometries is unaffected by this
	 * one.
	 */
	@Override
	public AABox getBoundingBox(AABox aabb) {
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
	public IGeom transform(TransformInfo ti, int options) {
		return this;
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
		return 0;
	}

	@Override
	public boolean canExplode() {
		return false;
	}

	/**
	 * Adds no pieces; the caller's collection is returned unchanged.
	 */
	@Override
	public Collection<IGeom> explode(Collection<IGeom> prims) {
		return prims;
	}

	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, Point3d rayBegin, Vector3d rayDirN,
			double maxDist, ITest<AABox> tester) {
	}

	@Override
	public void pickBox(Object source, IIsectFilter filter, ConvexHull region, IBoxCollector isects) {
	}

	@Override
	public void find(ITest<AABox> test, IResult<? super IPrimitive> result) {
	}

	@Override
	public void getAll(IResult<? super IPrimitive> result) {
	}
}
