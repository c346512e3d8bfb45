/*
 * Holds an ordered list of child geometries and answers each IGeom query by combining the
 * children's answers or forwarding the query to them. Primitive indices reported by picking are
 * shifted by the running primitive count of earlier children, so each index is unique across the
 * group. Operations that produce a changed group go through newGroup, so a subclass that overrides
 * it keeps its own type through optimize, transform and handle edits. Handles are exposed only for
 * a group with one child, and the wrapping Handle swaps the edited child into a copy of the list.
 */
package melvotra.geometry.objs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntUnaryOperator;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.IManipulatable;
import melvotra.geometry.manip.ManipException;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.util.CancelledException;
import melvotra.util.Pair;
import melvotra.util.TaskProgress;

/**
 * An ordered collection of geometry.
 * 
 * <p>
 * The DOF of the group is computed with 'IDOF.group' over the children's DOFs.
 */
public class GeomGroup implements IGeom, IManipulatable {
    private static final long serialVersionUID = 1L;

    public final List<IGeom> children;

    public GeomGroup(Collection<? extends IGeom> children) {
        // Copies the given collection, so later changes to the caller's collection do not affect
        // the group.
        this.children = new ArrayList<>(children);
    }

    @Override
    public GeomGroup optimize(IPointOptimizer pool) {
        boolean modified = false;
        List<IGeom> nchildren = new ArrayList<>(children.size());
        for (int m = 0; m < children.size(); m++) {
            IGeom child = children.get(m);
            IGeom nchild = child.optimize(pool);
            nchildren.add(nchild);
            // Tracks by reference whether any child changed; if none did, the same group is
            // returned.
            modified |= child != nchild;
        }
        return modified ? newGroup(nchildren) : this;
    }

    protected GeomGroup newGroup(Collection<? extends IGeom> children) {
        return new GeomGroup(children);
    }

    @Override
    public AABox getBoundingBox(AABox aabb) {
        for (int m = 0; m < children.size(); m++) {
            children.get(m).getBoundingBox(aabb);
        }
        return aabb;
    }

    @Override
    public IDOF getDOF() {
        // The set drops duplicate DOFs and keeps first-seen order before IDOF.group combines them.
        Set<IDOF> dofs = new LinkedHashSet<>();
        for (IGeom child : children) {
            dofs.add(child.getDOF());
        }
        return IDOF.group(dofs);
    }

    @Override
    public IDOF getRetainingDOF() {
        Set<IDOF> dofs = new LinkedHashSet<>();
        for (IGeom child : children) {
            dofs.add(child.getRetainingDOF());
        }
        return IDOF.group(dofs);
    }

    @Override
    public IGeom transform(TransformInfo ti, int options) {
        if (ti.isIdentity()) {
            return this;
        }
        List<IGeom> newList = new ArrayList<>(children.size());
        for (IGeom child : children) {
            newList.add(child.transform(ti, options));
        }
        return newGroup(newList);
    }

    @Override
    public boolean isManifold() {
        // A group is manifold only when it wraps exactly one manifold child; a group with none or
        // with several never is.
        return (children.size() == 1 && children.get(0).isManifold());
    }

    @Override
    public boolean canBeMadeManifold() {
        return isManifold() || (children.size() == 1 && children.get(0).canBeMadeManifold());
    }

    @Override
    public Pair<IGeom, IntUnaryOperator> makeManifold() {
        if (!canBeMadeManifold()) {
            return null;
        }
        // Index 0 exists here because canBeMadeManifold succeeds only for a single child.
        return children.get(0).makeManifold();
    }

    @Override
    public boolean canExplode() {
        return !children.isEmpty();
    }

    @Override
    public int getNumPrims(int types) {
        int count = 0;
        for (int m = 0; m < children.size(); m++) {
            count += children.get(m).getNumPrims(types);
        }
        return count;
    }

    @Override
    public boolean isEmpty(boolean accurate) {
        // An empty list makes the group empty, as do children that are all empty by the same test.
        return children.isEmpty() || children.stream().allMatch(c -> c.isEmpty(accurate));
    }

    @Override
    public Collection<IGeom> explode(Collection<IGeom> prims) {
        // Explodes by one level only: the children themselves are added, not their primitives.
        prims.addAll(children);
        return prims;
    }

    @Override
    public boolean isAxisAlignedBlock(TransformInfo parentXform) {
        return false;
    }

    @Override
    public boolean isShell() {
        // a shell if empty or if any child is a shell
        if (children.isEmpty()) {
            // An empty group counts as a shell, and a single shell child makes the whole group
            // one.
            return true;
        }
        for (int m = 0; m < children.size(); m++) {
            if (children.get(m).isShell()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void pickBox(Object source, IIsectFilter filter, ConvexHull region, IBoxCollector isects) throws CancelledException {
        int poffset = 0;
        for (IGeom geom : children) {
            // Copies the running offset into an effectively final local for the anonymous
            // collector below.
            int primOffset = poffset;
            IBoxCollector childIsects = new IBoxCollector() {
                @Override
                public void addNonFace(Object obj) throws CancelledException {
                    isects.addNonFace(obj);
                }

                @Override
                public void addFace(Object obj, int primIx, Supplier<Pair<Point3d, Vector3d>> getPointAndNormal) throws CancelledException {
                    // Example: if the first child has 5 primitives, the second child's primitive 2
                    // is reported as 7.
                    isects.addFace(obj, primOffset + primIx, getPointAndNormal);
                }
            };
            geom.pickBox(source, filter, region, childIsects);

            // The offset advances by each child's count for mask 7 whether or not that child
            // produced hits, so indices follow getNumPrims(7) order.
            poffset += geom.getNumPrims(7);
        }
    }

    @Override
    public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, Point3d rayBegin, Vector3d rayDirN, double maxDist,
            ITest<AABox> tester) {
        int poffset = 0;
        AABox testBox = new AABox();

        for (IGeom geom : children) {
            // Polled before each child, between the per-child pick calls.
            isects.getProgress().check();

            int primOffset = poffset;
            IIsectCollector childIsects = new IIsectCollector() {
                @Override
                public void addNonFace(Object obj, Point3d p, GeomType type) {
                    isects.addNonFace(obj, p, type);
                }

                @Override
                public void addFace(Object obj, Point3d p, int primIx, Supplier<IFace> getPrim, Supplier<Vector3d> getNormal) {
                    isects.addFace(obj, p, primOffset + primIx, getPrim, getNormal);
                }

                @Override
                public void addInfinite(Object obj, Point3d p, GeomType type, IPrimitive prim) {
                    isects.addInfinite(obj, p, type, prim);
                }

                @Override
                public TaskProgress getProgress() {
                    return isects.getProgress();
                }
            };

            // pre-reject using bounding box first, then inner test
            testBox.reset();
            geom.getBoundingBox(testBox);
            // Children whose bounding box fails the test are skipped, but their primitive count is
            // still added below, so later indices stay aligned.
            if (tester.test(testBox).positive) {
                geom.pickPoints(childIsects, filter, source, rayBegin, rayDirN, maxDist, tester);
            }

            poffset += geom.getNumPrims(7);
        }
    }

    @Override
    public void find(ITest<AABox> tester, IResult<? super IPrimitive> result) {
        // One box is reused for all children and reset each time, because getBoundingBox only
        // expands the box it is given.
        AABox testBox = new AABox();
        for (IGeom geom : children) {
            // pre-reject using bounding box first, then inner test
            testBox.reset();
            geom.getBoundingBox(testBox);
            if (tester.test(testBox).positive) {
                geom.find(tester, result);
            }
        }
    }

    @Override
    public void getAll(IResult<? super IPrimitive> result) {
        for (IGeom geom : children) {
            geom.getAll(result);
        }
    }

    @Override
    public Collection<? extends IHandle> generateManipHandles() {
        // only a group with a single child exposes that child's handles
        if (children.size() > 1) {
            // Groups with two or more children expose no handles; an empty group falls through and
            // returns an empty list.
            return Collections.EMPTY_LIST;
        }

        ArrayList<IHandle> handles = new ArrayList<>();
        for (int m = 0; m < children.size(); m++) {
            generateManipHandles(m, handles::add);
        }
        return handles;
    }

    protected void generateManipHandles(int m, Consumer<IHandle> handles) {
        IGeom child = children.get(m);
        if (child instanceof IManipulatable) {
            for (IHandle handle : ((IManipulatable) child).generateManipHandles()) {
                // Each child handle is wrapped with its child index, so edits are put back into
                // the right slot.
                handles.accept(new Handle(this, m, handle));
            }
        }
    }

    /**
     * Wraps a child's handle. begin copies the children into t_children; modify and end delegate to the child's handle and replace
     * t_children[d_ix] with the result, producing a new group in d_geom.
     */
    protected static class Handle implements IHandle {
        private GeomGroup d_geom;
        private final int d_ix;
        private final IHandle d_handle;
        /**
         * Working copy of the children, set by begin and cleared by end; modify relies on begin
         * having run first.
         */
        private List<IGeom> t_children;

        public Handle(GeomGroup geom, int childIx, IHandle handle) {
            d_geom = geom;
            d_ix = childIx;
            d_handle = handle;
        }

        @Override
        public boolean equals(Object obj) {
            // Compares only the child index and the wrapped handle, not the group instance.
            return obj == this || (obj instanceof Handle && ((Handle) obj).d_ix == d_ix && ((Handle) obj).d_handle.equals(d_handle));
        }

        @Override
        public IGeomNode getGeom() {
            return d_handle.getGeom();
        }

        @Override
        public Pair<SnapMode, IIsectFilter> getPickFilter() {
            return d_handle.getPickFilter();
        }

        @Override
        public ISnapConstraint getConstraint(Point3d handleLoc) {
            return d_handle.getConstraint(handleLoc);
        }

        @Override
        public void begin(Point3d handleLoc, ISnapConstraint constraint) {
            // The snapshot is taken before delegating, so each later result replaces just slot
            // d_ix in this copy.
            t_children = new ArrayList<>(d_geom.children);
            d_handle.begin(handleLoc, constraint);
        }

        @Override
        public Object modify(Point3d newLoc) throws ManipException {
            Object mod = d_handle.modify(newLoc);
            // The group is rebuilt from the working list after every drag step; the base newGroup
            // goes through the copying constructor, so earlier results are not changed by later
            // steps.
            d_geom = modify(mod);
            return d_geom;
        }

        @Override
        public Object end() {
            d_geom = modify(d_handle.end());
            // Cleared after the final rebuild, so a further modify needs a new begin.
            t_children = null;
            return d_geom;
        }

        private GeomGroup modify(Object mod) {
            // Results that are not IGeom leave the group as it is.
            if (mod instanceof IGeom) {
                t_children.set(d_ix, (IGeom) mod);
                return d_geom.newGroup(t_children);
            }
            return d_geom;
        }

    }
}
