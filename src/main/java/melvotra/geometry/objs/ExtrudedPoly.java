/*
 * Represents a prism-like solid stored as a base polygon plus a translation vector, with the top
 * cap computed on demand as the base shifted by that vector. explode turns it into exactly three
 * pieces: the bottom cap, the top cap and one mesh holding every wall quad. Cap windings are
 * chosen from the sign of the base normal against the extrusion. Picking, find and getAll each
 * work on a freshly exploded list, so every call rebuilds the points and indices. Manipulation
 * handles either drag single vertices within their cap plane or slide one cap along the extrusion
 * direction, and each edit returns a new ExtrudedPoly.
 */
package melvotra.geometry.objs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.IntConsumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.manip.AExtrudeHandle;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.IManipulatable;
import melvotra.geometry.manip.ManipException;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.PlanarConstraint;
import melvotra.util.CancelledException;
import melvotra.util.MutableInt;
import melvotra.util.Pair;
import melvotra.util.theUtil;

/**
 * A swept polygon. The extrusion is a vector by which the original polygon is translated to form the top cap; the walls connect the bottom and
 * top caps.
 * 
 * <p>
 * ExtrudedPolys are manifold when the extrusion is non-zero and not parallel to the polygon's plane, and are IDOF.FREE.
 */
public class ExtrudedPoly implements IGeom, IManipulatable {
    private static final long serialVersionUID = 1L;

    public final IPolygon poly;
    /**
     * Offset from each base vertex to its top-cap copy; a zero vector or one lying in the base
     * plane makes the shape flat, as isManifold reports.
     */
    public final Vector3d extrusion;

    public ExtrudedPoly(IPolygon poly, Vector3d extrusion) {
        this.poly = poly;
        this.extrusion = extrusion;
    }

    @Override
    public ExtrudedPoly optimize(IPointOptimizer pool) {
        IPolygon npoly = poly.optimize(pool);
        // Compares by identity: when the pool leaves the polygon unchanged the same instance is
        // returned, so callers can detect a no-op optimisation by reference.
        return npoly == poly ? this : new ExtrudedPoly(npoly, extrusion);
    }

    @Override
    public AABox getBoundingBox(AABox aabb) {
        poly.getBoundingBox(aabb);
        // The polygon's own bounds were added first; this call adds the bounds of the polygon
        // translated by the extrusion, so the box covers both caps, and the walls lie between
        // them.
        GeomUtil.getTransformedBounds(TransformUtil.translate(extrusion.x, extrusion.y, extrusion.z).getInfo(), poly, aabb);
        return aabb;
    }

    @Override
    public boolean isManifold() {
        // Needs a non-zero extrusion that leaves the base plane; an in-plane extrusion gives a dot
        // product of exactly zero and a flat shape. The test is exact, with no tolerance.
        return extrusion.lengthSquared() > 0 && poly.getNormal(true).dot(extrusion) != 0;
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
        if (ti.isIdentity()) {
            return this;
        }

        IPolygon base = poly.transform(ti, options);
        // The extrusion goes through the same matrix as the base, so the top cap stays the
        // translated copy of the transformed base.
        Vector3d newExt = Util3D.xform(ti.getMatrix(), extrusion);
        return new ExtrudedPoly(base, newExt);
    }

    @Override
    public boolean getBakeTransform() {
        return true;
    }

    @Override
    public boolean canExplode() {
        return true;
    }

    @Override
    public int getNumPrims(int types) {
        // twice the primitives of the base polygon (bottom and top caps), plus one per wall segment when type bit 1 is requested
        int numPrims = poly.getNumPrims(types) * 2;
        // Example: a square with a square hole, 4 + 4 points, whose caps count c primitives each,
        // gives 2c + 8 when bit 1 is set.
        if ((types & 1) != 0) {
            for (int m = 0; m < poly.getNumLoops(); m++) {
                numPrims += poly.getNumPoints(m);
            }
        }
        return numPrims;
    }

    @Override
    public Collection<IGeom> explode(Collection<IGeom> prims) {
        IPolygon basePoly = this.poly;
        Vector3d ext = this.extrusion;

        Vector3d polyNormal = basePoly.getNormal(true);
        // A normal pointing along the extrusion, or a zero dot product, means the base faces into
        // the solid, so the bottom cap is reversed; otherwise the base is added as is and the top
        // cap is reversed instead.
        boolean reverseBottom = polyNormal.dot(ext) >= 0;

        if (!reverseBottom) {
            prims.add(basePoly);
        }

        // XXX - optimize by not copying loop offsets to new poly every time
        int[] offsets = PolyUtil.getLoopOffsets(basePoly, false);

        // build array with points of bottom plus points of top
        // this makes it easier to generate the faces for the sides, because they're not continuous
        int numPolyPoints = 0;
        for (int m = 0; m < basePoly.getNumLoops(); m++) {
            numPolyPoints += basePoly.getNumPoints(m);
        }

        int ix = 0;
        // The second half is filled below with each base point plus the extrusion, so index i and
        // i + numPolyPoints hold matching bottom and top points before any reversal.
        Point3d[] allPolyPoints = new Point3d[numPolyPoints * 2];
        for (int m = 0; m < basePoly.getNumLoops(); m++) {
            for (int n = 0; n < basePoly.getNumPoints(m); n++) {
                allPolyPoints[ix++] = basePoly.getPoint(m, n);
            }
        }
        for (int m = numPolyPoints; m < allPolyPoints.length; m++) {
            Point3d p = new Point3d();
            p.add(allPolyPoints[m - numPolyPoints], ext);
            allPolyPoints[m] = p;
        }

        // reverse order of each loop's points, starting at the given offset into the array
        BiConsumer<Point3d[], Integer> reversePolyPoints = (points, polyOffset) -> {
            for (int m = 0; m < offsets.length; m++) {
                int offset = offsets[m];
                // Each loop's length is the gap to the next offset, except for the last loop,
                // which takes its count from the polygon.
                int numPoints = (m < offsets.length - 1) ? offsets[m + 1] - offset : basePoly.getNumPoints(m);
                theUtil.reverse(points, polyOffset + offset, numPoints);
            }
        };

        if (reverseBottom) { // need to flip the bottom cap
            reversePolyPoints.accept(allPolyPoints, 0); // fix winding order
            // index 0 is the base
            prims.add(PolyUtil.newPoly(Arrays.copyOf(allPolyPoints, numPolyPoints), offsets));
        } else {
            reversePolyPoints.accept(allPolyPoints, numPolyPoints); // fix winding order
        }

        // add top polygon
        prims.add(PolyUtil.newPoly(Arrays.copyOfRange(allPolyPoints, numPolyPoints, numPolyPoints * 2), offsets));

        // generate side face indexes
        int[] ixes = new int[numPolyPoints * 4]; // 4 indexes per wall segment
        MutableInt pix = new MutableInt(0);
        for (int m = 0; m < offsets.length; m++) {
            int offset = offsets[m];
            int numLoopPoints = basePoly.getNumPoints(m);
            // Once one half of a loop is reversed, bottom index offset + i and top index topOffset
            // - (offset + i) hold the same original vertex. Example: a single 4-point loop with
            // offset 0 gives topOffset 4 + 0 + 3 = 7, so bottom 0 pairs with 7 and bottom 1 with
            // 6.
            int topOffset = numPolyPoints + 2 * offset + numLoopPoints - 1;

            // faces for one loop
            IntConsumer addSideFace = index -> {
                int ix1 = offset + index;
                int ix2 = offset + (index + 1) % numLoopPoints;
                ixes[pix.postInc()] = ix2;
                ixes[pix.postInc()] = ix1;
                ixes[pix.postInc()] = topOffset - ix1;
                ixes[pix.postInc()] = topOffset - ix2;
            };

            if (!reverseBottom) {
                for (int n = 0; n < numLoopPoints; n++) {
                    addSideFace.accept(n);
                }
            } else {
                // reverse the order of the side faces within the loop
                for (int n = numLoopPoints - 2; n >= 0; n--) {
                    addSideFace.accept(n);
                }
                addSideFace.accept(numLoopPoints - 1);
            }
        }

        // The mesh uses the full point array, including the reversed half, because the indices
        // above refer to positions in it.
        prims.add(new Mesh(allPolyPoints, ixes, (byte) 3));

        return prims;
    }

    private List<IGeom> explode() {
        // A capacity of 3 matches explode, which always adds a bottom cap, a top cap and one wall
        // mesh.
        List<IGeom> list = new ArrayList<>(3);
        explode(list);
        return list;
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
    public void pickBox(Object source, IIsectFilter filter, ConvexHull region, IBoxCollector isects) throws CancelledException {
        // pick against the exploded caps and walls
        new GeomGroup(explode()).pickBox(source, filter, region, isects);
    }

    @Override
    public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, Point3d rayBegin, Vector3d rayDirN, double maxDist,
            ITest<AABox> tester) {
        // as in pickBox: explode into multiple pieces
        new GeomGroup(explode()).pickPoints(isects, filter, source, rayBegin, rayDirN, maxDist, tester);
    }

    @Override
    public void find(ITest<AABox> test, IResult<? super IPrimitive> result) {
        // Each exploded piece is searched directly, with no bounding-box prefilter at this level.
        for (IGeom geom : explode()) {
            geom.find(test, result);
        }
    }

    @Override
    public void getAll(IResult<? super IPrimitive> result) {
        for (IGeom geom : explode()) {
            geom.getAll(result);
        }
    }

    @Override
    public Collection<? extends IHandle> generateManipHandles() {
        // top points (translated bottom points) and bottom points.
        List<IHandle> handles = new ArrayList<>();

        // Pass 0 creates the bottom-cap vertex handles and pass 1 the top-cap ones, so the list
        // holds twice the point count, plus the two extrusion handles added after the loop.
        for (int m = 0; m < 2; m++) {
            boolean bottom = m == 0;
            int numLoops = poly.getNumLoops();
            for (int n = 0; n < numLoops; n++) {
                int numVerts = poly.getNumPoints(n);

                for (int o = 0; o < numVerts; o++) {
                    handles.add(new VertHandle(this, n, o, bottom));
                }
            }
        }

        // extrusion handles
        handles.add(new ExtrusionHandle(this, true));
        handles.add(new ExtrusionHandle(this, false));

        return handles;
    }

    /**
     * The handle for the top or bottom cap.
     */
    private static class ExtrusionHandle extends AExtrudeHandle<ExtrudedPoly> {
        /**
         * True for the handle that moves the top cap, false for the one that moves the base.
         */
        private final boolean d_top;

        public ExtrusionHandle(ExtrudedPoly geom, boolean top) {
            super(geom);
            d_top = top;
        }

        @Override
        public IGeomNode getGeom() {
            ExtrudedPoly ep = getManipGeom();
            IGeom geom;
            if (d_top) {
                geom = ep.poly.transform(
                        TransformUtil.translate(ep.extrusion.x, ep.extrusion.y, ep.extrusion.z).getInfo(), XOPT_RETAIN_TYPE);
            } else {
                geom = ep.poly;
            }
            return GeomNodeUtil.newNode(geom);
        }

        @Override
        protected Vector3d getExtrudeDir(ExtrudedPoly geom) {
            // Falls back to the base normal when the extrusion is shorter than 1e-06, since
            // normalising a near-zero vector gives no usable direction.
            return theUtil.eq0(geom.extrusion.length(), 1e-06) ? geom.poly.getNormal(true) : Util3D.normalize(geom.extrusion);
        }

        @Override
        protected ExtrudedPoly extrude(ExtrudedPoly geom, Vector3d extrudeDir, double t) throws ManipException {
            // t scales the unit direction into the drag offset.
            extrudeDir = Util3D.scale(extrudeDir, t);
            if (d_top) { // translate extrusion--just add the change to the original extrusion
                extrudeDir = Util3D.add(geom.extrusion, extrudeDir);
                return new ExtrudedPoly(geom.poly, extrudeDir);
            } else { // influences geom!
                // move the base, then shrink the extrusion by the same amount
                ITransform xform = TransformUtil.translate(extrudeDir.x, extrudeDir.y, extrudeDir.z);
                IPolygon newPoly = geom.poly.transform(xform.getInfo(), XOPT_RETAIN_TYPE);
                extrudeDir = Util3D.sub(geom.extrusion, extrudeDir);
                return new ExtrudedPoly(newPoly, extrudeDir);
            }
        }
    }

    /**
     * The handle edits a single point, locked to the plane of its cap.
     */
    private static class VertHandle implements IHandle {
        /**
         * Not final: modify replaces it with each new result, so successive drags build on the
         * previous edit and end returns the latest one.
         */
        private ExtrudedPoly geom;
        private final int loop;
        private final int vert;
        private final boolean bottom;

        public VertHandle(ExtrudedPoly geom, int loop, int vert, boolean bottom) {
            this.geom = geom;
            this.loop = loop;
            this.vert = vert;
            this.bottom = bottom;
        }

        @Override
        public boolean equals(Object obj) {
            // Equality ignores the geometry and uses only loop, vertex and cap side, so handles
            // for the same slot stay equal across edits.
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof VertHandle)) {
                return false;
            }
            VertHandle handle = (VertHandle) obj;
            return handle.loop == loop && handle.vert == vert && handle.bottom == bottom;
        }

        @Override
        public Pair<SnapMode, IIsectFilter> getPickFilter() {
            return null;
        }

        @Override
        public IGeomNode getGeom() {
            return GeomNodeUtil.newNode(new Point(getLocation()));
        }

        protected Point3d getLocation() {
            Point3d p = geom.poly.getPoint(loop, vert);
            if (!bottom) {
                p = Util3D.add(p, geom.extrusion);
            }
            return p;
        }

        @Override
        public ISnapConstraint getConstraint(Point3d handleLoc) {
            Plane3d plane;
            if (bottom) {
                plane = geom.poly.getPlane(true);
            } else {
                // The top-cap plane uses the base normal through the shifted vertex, so it is
                // parallel to the base plane.
                Vector3d normal = geom.poly.getNormal(true);
                Point3d p = Util3D.add(geom.poly.getPoint(loop, vert), geom.extrusion);
                plane = new Plane3d(normal, p);
            }

            return new PlanarConstraint(plane);
        }

        @Override
        public void begin(Point3d handleLoc, ISnapConstraint constraint) {
        }

        @Override
        public ExtrudedPoly modify(Point3d isect) throws ManipException {
            if (!bottom) {
                // Top-cap positions are mapped back to base coordinates because only the base
                // polygon is stored, so moving a top vertex also moves its bottom twin.
                isect = Util3D.sub(isect, geom.extrusion);
            }
            Point3d[][] loops = PolyUtil.getLoops(geom.poly, true);
            // Only this one vertex changes in the copied loop arrays, and the extrusion is kept as
            // it was.
            loops[loop][vert] = isect;
            geom = new ExtrudedPoly(PolyUtil.newPoly(loops), geom.extrusion);
            return geom;
        }

        @Override
        public Object end() {
            return geom;
        }
    }
}
