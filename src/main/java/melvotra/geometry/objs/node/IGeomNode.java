/*
 * Describes a node in a geometry tree that holds a local transform, local geometry, local elements
 * and children. The transform and apply methods here return this node when nothing differs, or a
 * fresh one built by newNode. Flattening, baking, picking, searching and element rewriting are
 * handed to GeomNodeUtil, while bounds, primitive counts and emptiness recurse over the children
 * here. The flat iterators all walk one top-down traversal and map each node to one of its parts.
 * Handle adapts a geometry's manipulation handle to the node's transform, and getConstraint must
 * run before begin, modify and end.
 */
package melvotra.geometry.objs.node;

import java.awt.geom.NoninvertibleTransformException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.Util3D;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.IManipulatable;
import melvotra.geometry.manip.ManipException;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IBoxCollector;
import melvotra.geometry.objs.IDOF;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IIsectCollector;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.elem.Elements;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.util.CancelledException;
import melvotra.util.IPropertySet;
import melvotra.util.ListMap;
import melvotra.util.MappedIterator;
import melvotra.util.Pair;
import melvotra.util.TriFunction;

/**
 * A node in a geometry hierarchy, holding a local transform, local geometry
 * and local elements. The full geometry is conveyed by the combination of all
 * of the child node geometries after applying their cumulative transforms.
 */
public interface IGeomNode extends IManipulatable {

    /**
     * Bit flags combined with OR for flatten and quickFlatten; for example, 3 means flatten
     * geometry groups and leave out the root transform.
     */
    public static final int OPT_FLATTEN_GEOM_GROUPS  = 1;
    public static final int OPT_EXCLUDE_ROOT_XFORM   = 2;
    public static final int OPT_EXCLUDE_ELEMENTS     = 4;

    public ITransform getLocalTransform();
    public IGeom getLocalGeom();
    public IPropertySet getLocalElements();
    public Collection<? extends IGeomNode> getChildren();

    public default IGeomNode transform(TransformInfo xform) {
        ITransform thisXform = getLocalTransform();
        // Concatenation yields the new local transform. If it comes back as the same instance, the
        // node is returned unchanged and no baking is attempted.
        final ITransform newXform = xform.xform.concatenate(thisXform);
        if (newXform == thisXform)
            return this;

        // try to avoid creating extra nodes by baking where recommended
        final IGeomNode baked = GeomNodeUtil.bakeIfRecommended(xform, this);
        // Baking is tried before wrapping. A result other than this node means GeomNodeUtil
        // absorbed the transform, and that result is used.
        if (baked != this)
            return baked;

        return newNode(newXform, getLocalGeom(), getLocalElements());
    }

    public default IGeomNode quickTransform(TransformInfo xform) {
        ITransform thisXform = getLocalTransform();
        // Same steps as transform but never bakes, so the geometry is always kept as is under the
        // new transform.
        final ITransform newXform = xform.xform.concatenate(thisXform);
        if (newXform == thisXform)
            return this;
        return newNode(newXform, getLocalGeom(), getLocalElements());
    }

    public default IGeomNode applyLocalGeom(IGeom geom) {
        // The apply methods compare by identity, so passing the current object back returns this
        // node without making a new one.
        return (geom == getLocalGeom())
                    ? this
                    : newNode(getLocalTransform(), geom, getLocalElements());
    }

    public default IGeomNode applyLocalTransform(ITransform xform) {
        return (xform == getLocalTransform())
                    ? this
                    : newNode(xform, getLocalGeom(), getLocalElements());
    }

    public default IGeomNode applyLocalElements(IPropertySet elements) {
        return (elements == getLocalElements())
                    ? this
                    : newNode(getLocalTransform(), getLocalGeom(), elements);
    }

    /**
     * Each implementation builds its own kind of node here, which lets the defaults change one
     * part while keeping the concrete type; a group, for instance, keeps its children.
     */
    public IGeomNode newNode(ITransform xform, IGeom geom, IPropertySet elements);

    public default AABox getBoundingBox(AABox bounds) {
        TransformInfo ti = getLocalTransform().getInfo();
        // The local geometry and all children report into the transformer built from the local
        // transform and bounds, not into bounds directly. The caller's bounds object is what gets
        // returned.
        final AABox btransformer = GeomUtil.getBoundsTransformer(ti, bounds);
        getLocalGeom().getBoundingBox(btransformer);
        for (IGeomNode child : getChildren())
            child.getBoundingBox(btransformer);
        return bounds;
    }

    /**
     * Fully flatten this node hierarchy.
     *
     * @param options combination of the OPT_ flags
     */
    public default IGeomNode flatten(int options) {
        return GeomNodeUtil.flatten(this, options);
    }

    public default IGeomNode flatten() {
        return flatten(0);
    }

    /**
     * If this geometry can benefit from baking, do so.
     */
    public default IGeomNode bakeIfRecommended() {
        return GeomNodeUtil.bakeIfRecommended(TransformUtil.IDENTITY_INFO, this);
    }

    public default List<GeomNodeUtil.QuickFlatten> quickFlatten(int options) {
        return GeomNodeUtil.quickFlatten(this, options);
    }

    public default List<GeomNodeUtil.QuickFlatten> quickFlatten() {
        return quickFlatten(0);
    }

    /**
     * Get the instantiated elements, if any, for the given element type
     */
    public default <T> IElemSource<T> getElements(Elements.ElemProp<T> prop) {
        return getLocalElements().get(prop);
    }

    public default int getNumPrims(int types) {

        // Counts recurse through the whole subtree, so a node with 2 primitives and two leaf
        // children with 3 each gives 8.
        int count = getLocalGeom().getNumPrims(types);
        for (IGeomNode child : getChildren())
            count += child.getNumPrims(types);

        return count;
    }

    public default boolean isGeomEmpty(boolean accurate) {
        // Leaves skip the stream over children; an inner node is empty only when its own geometry
        // and every descendant are empty.
        return getLocalGeom().isEmpty(accurate)
                && (isLeaf() || getChildren().stream().allMatch(n -> n.isGeomEmpty(accurate)));
    }

    public default IDOF getDOF() {
        return GeomNodeUtil.getDOF(this);
    }

    public default boolean isLeaf() {
        // A node counts as a leaf when it has no children.
        return getChildren().isEmpty();
    }

    public default void pickPoints(
            IIsectCollector isects, IIsectFilter filter, Object source,
            Point3d rayBegin, Vector3d rayDirN, double maxDist,
            ITest<AABox> tester)
    {
        GeomNodeUtil.pickPoints(this, isects, filter, source, rayBegin, rayDirN, maxDist, tester);
    }

    /**
     * Whether this geometry intersects the given ConvexHull. The default
     * reports no intersection.
     */
    @Deprecated
    public default boolean intersectsBox(Object source, IIsectFilter filter, ConvexHull region) {
        // Always false unless overridden.
        return false;
    }

    /**
     * Pick primitives within a generic convex hull.
     */
    public default void pickBox(
            Object source, IIsectFilter filter, ConvexHull region, IBoxCollector isects)
            throws CancelledException
    {
        GeomNodeUtil.pickBox(this, source, filter, region, isects);
    }

    /**
     * Apply the given function to the element sources associated with the given
     * ElemProp type.
     */
    public default <T> IGeomNode applyElements(
            Elements.ElemProp<T> prop,
            BiFunction<Integer, IElemSource<T>, IElemSource<T>> replaceElem)
    {
        return GeomNodeUtil.applyElements(prop, this, replaceElem);
    }

    /**
     * Apply the given function to uv elements in the given set
     */
    public default IGeomNode applyUVElements(
            String uvSet,
            BiFunction<Integer, IElemSource<Point2d>, IElemSource<Point2d>> replaceElem)
    {
        return GeomNodeUtil.applyUVElements(uvSet, this, replaceElem);
    }

    public default IGeomNode initUVElements(IElemSource<Point2d> defuv) {
        // Sets the UV property through applyUniformProp to a one-entry map holding defuv under the
        // default set key; unlike applyDefaultUVElements, existing sets are not merged in here.
        return applyUniformProp(Elements.UV, Collections.singletonMap("teciuv0x193fa", defuv));
    }

    /**
     * Apply the given default uv elements to this node if it doesn't have its
     * own UV set. If it already defines one or more sets, add or replace the
     * default set among them.
     */
    public default IGeomNode applyDefaultUVElements(IElemSource<Point2d> defuv) {
        // The single value is wrapped as a supplier so that both overloads share one path.
        return applyDefaultUVElements(() -> defuv);
    }

    public default IGeomNode applyDefaultUVElements(Supplier<IElemSource<Point2d>> defuv) {
        return applyProp(
                Elements.UV,
                (node, uvset) -> {

                    // With no sets, a one-entry map is enough. Otherwise the existing sets go into
                    // a new ListMap, where the default key is added or overwritten. defuv.get()
                    // runs each time this function runs, so each node handled can receive its own
                    // source.
                    if (uvset.isEmpty()) {
                        return Collections.singletonMap("teciuv0x193fa", defuv.get());

                    } else {
                        final Map<String, IElemSource<Point2d>> newuvset = new ListMap<>(uvset);
                        newuvset.put("teciuv0x193fa", defuv.get());
                        return newuvset;
                    }
                });
    }

    /**
     * Apply the given transformation to uv elements in all sets
     */
    public default IGeomNode applyUVElements(TriFunction<String, Integer, IElemSource<Point2d>, IElemSource<Point2d>> replaceElem) {
        return GeomNodeUtil.applyUVElements(this, replaceElem);
    }

    public default <T> IGeomNode applyProp(
            IPropertySet.Prop<T> prop,
            BiFunction<IGeomNode, T, T> newVal)
    {
        return GeomNodeUtil.applyProp(prop, this, newVal);
    }

    public default <T> IGeomNode applyUniformProp(
            IPropertySet.Prop<T> prop,
            T newVal)
    {
        return GeomNodeUtil.applyUniformProp(prop, this, newVal);
    }

    public default <T> IGeomNode prune() {
        return GeomNodeUtil.prune(this);
    }

    public default void find(ITest<AABox> test, IResult<? super IPrimitive> primitives) {
        GeomNodeUtil.find(this, test, primitives);
    }

    public default void getAll(IResult<? super IPrimitive> primitives) {
        GeomNodeUtil.getAll(this, primitives);
    }

    public default IGeomNode modify(
            Function<IGeom, IGeom> geomOp,
            Function<IPropertySet, IPropertySet> elementOp)
    {
        return GeomNodeUtil.modify(this, geomOp, elementOp);
    }

    /**
     * Iterate over this node and all descendents. Nodes are returned in a
     * top-down traversal. A child node may appear by the same value in multiple
     * locations if it is used as a child multiple times.
     */
    public default Iterator<IGeomNode> flatIterator() {
        return new GeomNodeUtil.FlatIterator(this);
    }

    public default Iterator<IGeom> flatGeomIterator() {
        return new MappedIterator<>(flatIterator(), n -> n.getLocalGeom());
    }

    public default Iterator<IPropertySet> flatElemIterator() {
        return new MappedIterator<>(flatIterator(), n -> n.getLocalElements());
    }

    public default <T> Iterator<IElemSource<T>> flatElemIterator(final Elements.ElemProp<T> type) {
        return new MappedIterator<>(flatIterator(), n -> n.getElements(type));
    }

    public default Iterator<Map<String,IElemSource<Point2d>>> flatUVIterator() {
        return new MappedIterator<>(flatIterator(),
                n -> n.getLocalElements().get(Elements.UV));
    }

    public default Iterator<IElemSource<Point2d>> flatUVIterator(String uvSet) {
        // Nodes lacking the requested set yield Elements.NO_UV, so every node still contributes an
        // entry.
        return new MappedIterator<>(flatIterator(), n -> n.getLocalElements().get(Elements.UV).getOrDefault(uvSet, Elements.NO_UV));
    }

    public default Iterator<ITransform> flatTransformIterator() {
        return new MappedIterator<>(flatIterator(), n -> n.getLocalTransform());
    }

    @Override
    public default Collection<? extends IHandle> generateManipHandles() {
        return generateLocalHandles(this);
    }

    public static Collection<Handle> generateLocalHandles(IGeomNode node) {

        final IGeom geom = node.getLocalGeom();

        // Only geometry that is itself manipulatable gives handles, and children are not searched;
        // the empty result is the raw EMPTY_LIST.
        if (!(geom instanceof IManipulatable))
            return Collections.EMPTY_LIST;

        final Collection<? extends IHandle> geomHandles =
                ((IManipulatable)geom).generateManipHandles();

        final ArrayList<Handle> handles = new ArrayList<>(geomHandles.size());

        // Each geometry handle is wrapped so that its coordinates are converted through this
        // node's transform.
        for (IHandle handle : geomHandles)
            handles.add(new Handle(node, handle));

        return handles;
    }

    /**
     * A handle to modify an already transformed geom with an out-of-transform
     * modification
     */
    public static class Handle implements IHandle {

        /**
         * Not final, because modify and end replace it with the node produced by each edit, so
         * later edits build on the latest geometry.
         */
        private IGeomNode d_node;
        private final IHandle d_handle;

        // generated transient cached manipulation info (may be recomputed)
        private Matrix4d t_xform;
        /**
         * Filled by getConstraint and cleared by end, and used by begin and modify, so each drag
         * must start with getConstraint.
         */
        private Matrix4d t_invXform;

        public Handle(IGeomNode node, IHandle handle) {
            d_node = node;
            d_handle = handle;
        }

        @Override
        public boolean equals(Object obj) {
            // Equality depends only on the wrapped handle, not on the node, so wrappers of the
            // same handle at different edit stages are equal.
            return obj == this
                    || (obj instanceof Handle
                            && ((Handle)obj).d_handle.equals(d_handle));
        }

        @Override
        public IGeomNode getGeom() {
            // The wrapped handle's geometry is placed under this node's local transform, using
            // quickTransform so that no baking occurs.
            return d_handle.getGeom().quickTransform(d_node.getLocalTransform().getInfo());
        }

        @Override
        public Pair<SnapMode, IIsectFilter> getPickFilter() {
            return d_handle.getPickFilter();
        }

        @Override
        public ISnapConstraint getConstraint(Point3d handleLoc) {

            try {
                // If the transform cannot be inverted, the stack trace is printed and identity is
                // used, so locations pass through without conversion.
                t_invXform = d_node.getLocalTransform().invert().toMatrix(false);

            } catch (NoninvertibleTransformException e) {
                e.printStackTrace();
                t_invXform = GeomConstants.IDENTITY4d;
            }

            t_xform = d_node.getLocalTransform().toMatrix(false);

            // The location is taken into the geometry's untransformed frame for the inner handle,
            // and the constraint it returns is taken back out with the forward matrix.
            handleLoc = Util3D.xform(t_invXform, handleLoc);
            final ISnapConstraint constraint = d_handle.getConstraint(handleLoc);
            // A null constraint is passed through as null.
            return constraint == null ? constraint : constraint.transform(t_xform);
        }

        @Override
        public void begin(Point3d handleLoc, ISnapConstraint constraint) {
            // Checked only when assertions are enabled; without a prior getConstraint, the
            // conversions below would use null matrices.
            assert(t_invXform != null && t_xform != null);

            // back to untransformed
            handleLoc = Util3D.xform(t_invXform, handleLoc);
            // Location and constraint both go back to the untransformed frame, the reverse of what
            // getConstraint does.
            constraint = constraint == null ? constraint : constraint.transform(t_invXform);

            d_handle.begin(handleLoc, constraint);
        }

        @Override
        public IGeomNode modify(Point3d newLoc) throws ManipException {
            newLoc = Util3D.xform(t_invXform, newLoc);
            // The inner handle returns a modification object, and only an IGeom result changes the
            // node.
            final Object mod = d_handle.modify(newLoc);
            d_node = modify(mod);
            return d_node;
        }

        @Override
        public IGeomNode end() {
            d_node = modify(d_handle.end());
            // Clearing the matrices means the next drag must start with getConstraint again.
            t_invXform = null;
            t_xform = null;
            return d_node;
        }

        private IGeomNode modify(Object mod) {

            // Any other modification object leaves the node as it is.
            if (mod instanceof IGeom)
                return d_node.applyLocalGeom((IGeom)mod);

            return d_node;
        }
    }

}
