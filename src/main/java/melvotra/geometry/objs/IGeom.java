package melvotra.geometry.objs;

import java.io.Serializable;
import java.util.Collection;
import java.util.function.IntUnaryOperator;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.CancelledException;
import melvotra.util.Pair;

/**
 * A model fragment. Geometry has getBoundingBox, transform, test-manifold, can-explode/explode, pick-ray and pick-box.
 */
public interface IGeom extends Serializable {

    /**
     * Bit flag for the options argument of transform.
     */
    public static int XOPT_RETAIN_TYPE = 1;

    /**
     * Optimize the geometry by reusing points from the provided pool.
     */
    public IGeom optimize(IPointOptimizer pool);

    /**
     * Expand aabb to include this object.
     */
    public AABox getBoundingBox(AABox aabb);

    /**
     * The degrees of freedom one is allowed to transform this geometry without altering its identity.
     */
    public IDOF getDOF();

    /**
     * The degrees of freedom that will be retained when operating on this geometry.
     */
    public IDOF getRetainingDOF();

    /**
     * Apply a transformation to the object.
     */
    public IGeom transform(TransformInfo ti, int options);

    /**
     * True if this object is an axis-aligned rectangular block.
     * 
     * @param parentXform
     *            the accumulated transform of this geometry
     */
    public boolean isAxisAlignedBlock(TransformInfo parentXform);

    /**
     * True if this object is an open shell of faces.
     */
    public boolean isShell();

    /**
     * The number of primitives of the given types represented by this geometry.
     */
    public int getNumPrims(int types);

    /**
     * Check if this geometry is "empty".
     * 
     * @param accurate
     *            use the relatively expensive but accurate {@link IGeom#getNumPrims(int)} call if true, use a quick identity check if false
     */
    public default boolean isEmpty(boolean accurate) {
        // The quick path counts only the shared EmptyGeom instance as empty; any other geometry
        // with no primitives reports false, so pass accurate when that matters.
        if (accurate) {
            // Mask 7 is the same one GeomGroup uses for prim offsets; zero prims of those types
            // means empty.
            return getNumPrims(7) == 0;
        } else {
            // cheap identity check against the shared empty instance
            return this == EmptyGeom.INSTANCE;
        }
    }

    /**
     * Whether or not {@link #explode(Collection)} is possible and/or desirable.
     */
    public boolean canExplode();

    /**
     * Add primitive objects that represent this object.
     * 
     * @param prims
     *            appended to
     * @return prims
     */
    public Collection<IGeom> explode(Collection<IGeom> prims);

    /**
     * Do ray pick tests, reporting hits to the collector.
     */
    public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, Point3d rayBegin, Vector3d rayDirN, double maxDist,
            ITest<AABox> tester);

    /**
     * Check for intersection with the region. The default implementation returns false.
     * 
     * @deprecated
     */
    @Deprecated
    public default boolean intersectsBox(Object source, IIsectFilter filter, ConvexHull region) {
        // Reports no hit; region hits are reported through the collector-based pickBox.
        return false;
    }

    /**
     * Do region pick tests, reporting hits to the collector.
     */
    public void pickBox(Object source, IIsectFilter filter, ConvexHull region, IBoxCollector isects) throws CancelledException;

    public void find(ITest<AABox> test, IResult<? super IPrimitive> result);

    public void getAll(IResult<? super IPrimitive> result);

    /**
     * Whether or not to bake in transforms before rendering this geom.
     */
    public default boolean getBakeTransform() {
        return false;
    }

    /**
     * Check if a geometry is manifold. Defaults to false.
     */
    public default boolean isManifold() {
        return false;
    }

    /**
     * Tests whether a geometry can be "made" manifold. Defaults to {@link #isManifold()}.
     */
    public default boolean canBeMadeManifold() {
        return isManifold();
    }

    /**
     * Attempt to manifoldize a geometry. If it cannot be made manifold, null is returned.
     * 
     * @return the geometry calculated, and a primitive index -> primitive index map.
     */
    public default Pair<IGeom, IntUnaryOperator> makeManifold() {
        // An already manifold geometry is returned as is with an identity prim index map, so prim
        // 3 maps to 3; otherwise null unless overridden.
        if (isManifold()) {
            return new Pair<>(this, i -> i);
        }

        return null;
    }
}
