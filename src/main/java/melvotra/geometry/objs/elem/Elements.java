package melvotra.geometry.objs.elem;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.UnaryOperator;

import javax.vecmath.Point2d;

import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.util.IPropertySet;
import melvotra.util.ListMap;

/**
 * The per-primitive elements of a node's geometry (orientations, UV sets), each stored under its property. A set is
 * changed only between {@link #copyOf} and {@link #finalizeElements}.
 */
public class Elements implements IPropertySet, Serializable {

    private static final long serialVersionUID = 1L;

    /** the winding of a face about its normal: CW faces show their other side */
    public enum Orient { CW, CCW }

    /** a property whose value is a source of elements of the type */
    public static class ElemProp<T> extends Prop<IElemSource<T>> {
        public final Class<T> type;

        public ElemProp(Object key, Class<T> type, IElemSource<T> defVal) {
            super(key, defVal);
            this.type = type;
        }
    }

    /**
     * Faces whose orientation was never set count as CCW, the uniform default here.
     */
    public static final ElemProp<Orient> ORIENT = new ElemProp<>("orient", Orient.class, new ElementUniform<>(Orient.CCW));
    /**
     * UV of (0,0) for every vertex; it fills in for parts that lack a UV set when elements are
     * joined.
     */
    public static final IElemSource<Point2d> NO_UV = new ElementUniform<>(new Point2d());
    /** the UV elements by UV set name */
    public static final Prop<Map<String, IElemSource<Point2d>>> UV = new Prop<>("uv", Collections.emptyMap());
    /**
     * The shared empty set that finalizeElements returns, so it must not be changed; use
     * copyOf(NONE) for a changeable one.
     */
    public static final IPropertySet NONE = new Elements();
    /** the props that elements are stored under, found by their keys when elements are read back */
    private static final List<Prop<?>> PROPS = List.of(ORIENT, UV);

    /**
     * Insertion order is kept, so props are iterated and written in the order they were first set.
     */
    private final Map<Prop<?>, Object> d_values = new LinkedHashMap<>();

    private Elements() {
    }

    @Override
    public <T> boolean isDefined(Prop<T> prop) {
        return d_values.containsKey(prop);
    }

    @Override
    public <T> T get(Prop<T> prop) {
        // containsKey, not a null check, so a stored null comes back as null rather than the
        // default.
        return d_values.containsKey(prop) ? (T) d_values.get(prop) : prop.defVal;
    }

    @Override
    public <T> void set(Prop<T> prop, T val) {
        d_values.put(prop, val);
    }

    @Override
    public <T> void remove(Prop<T> prop) {
        d_values.remove(prop);
    }

    /**
     * The live key set, not a copy; it is read while joining parts.
     */
    Set<Prop<?>> getProps() {
        return d_values.keySet();
    }

    /** written as the values by their props' keys, as the props themselves are not serializable */
    private Object writeReplace() {
        // Keyed by prop.key, because the prop objects themselves cannot be written.
        Map<Object, Object> values = new LinkedHashMap<>();
        d_values.forEach((prop, val) -> values.put(prop.key, val));
        return new Serial(values);
    }

    /**
     * The serialized form of elements: their values by their props' keys.
     */
    private static class Serial implements Serializable {
        private static final long serialVersionUID = 1L;

        private final Map<Object, Object> d_values;

        Serial(Map<Object, Object> values) {
            d_values = values;
        }

        /**
         * Stored keys that match no prop in PROPS are left out.
         */
        private Object readResolve() {
            Elements elements = new Elements();
            for (Prop<?> prop : PROPS)
                if (d_values.containsKey(prop.key))
                    elements.d_values.put(prop, d_values.get(prop.key));
            // A set that ends up empty becomes the shared NONE.
            return finalizeElements(elements);
        }
    }

    /** a changeable copy of the elements */
    public static IPropertySet copyOf(IPropertySet elements) {
        Elements copy = new Elements();
        // Only Elements instances are accepted here. The copy shares the stored values, such as
        // the UV map, so they must be replaced rather than changed in place.
        copy.d_values.putAll(((Elements) elements).d_values);
        return copy;
    }

    /** the elements when done changing: NONE when nothing is defined */
    public static IPropertySet finalizeElements(IPropertySet elements) {
        // Any other set is returned as the same object, not copied.
        return ((Elements) elements).d_values.isEmpty() ? NONE : elements;
    }

    /** the elements of nprims primitives from offset */
    public static IPropertySet subset(IPropertySet elements, int offset, int nprims) {
        return map(elements, src -> src.subset(offset, nprims));
    }

    /** the elements of geometry transformed by ti: a mirroring transform turns the faces over */
    public static IPropertySet transform(IPropertySet elements, TransformInfo ti) {
        // A negative determinant mirrors space and flips the winding. For example, scaling by (-1,
        // 1, 1) gives a determinant of -1. A determinant of zero or more leaves the elements as
        // they are.
        if (ti.getMatrix().determinant() >= 0)
            return elements;
        IPropertySet copy = copyOf(elements);
        // An undefined ORIENT reads as the uniform CCW default, so a mirrored node gets a stored
        // uniform CW.
        copy.set(ORIENT, elements.get(ORIENT).transform(Orient.class, o -> o == Orient.CW ? Orient.CCW : Orient.CW));
        return finalizeElements(copy);
    }

    private static IPropertySet map(IPropertySet elements, UnaryOperator<IElemSource<?>> op) {
        Elements copy = (Elements) copyOf(elements);
        // setValue on entries changes no structure, so it is allowed during this iteration.
        for (Map.Entry<Prop<?>, Object> entry : copy.d_values.entrySet()) {
            if (entry.getKey() instanceof ElemProp) {
                entry.setValue(op.apply((IElemSource<?>) entry.getValue()));
            } else if (entry.getKey() == UV) {
                // A new map is built, because the copy still shares the source's UV map.
                Map<String, IElemSource<?>> uvsets = new ListMap<>((Map<String, IElemSource<?>>) entry.getValue());
                uvsets.replaceAll((name, src) -> op.apply(src));
                entry.setValue(uvsets);
            }
        }
        return finalizeElements(copy);
    }

    /**
     * @return the elements of nprims primitives, each primitive's source replaced as replaceElem gives it (given the old
     *         one, or defVal past the end of old); old itself when nothing is replaced
     */
    public static <T> IElemSource<T> replaceElements(int nprims, IElemSource<T> old, IElemSource<T> defVal,
            BiFunction<Integer, IElemSource<T>, IElemSource<T>> replaceElem) {
        List<IElemSource<T>> prims = new ArrayList<>(nprims);
        boolean modified = false;
        for (int m = 0; m < nprims; m++) {
            // Unbounded sources give every index. A bounded one past its count gives defVal: with
            // 2 primitives and nprims 4, primitives 2 and 3 get defVal.
            IElemSource<T> src = old.isUnbounded() || m < old.getNumPrims() ? old.getPrimSource(m) : defVal;
            IElemSource<T> nsrc = replaceElem.apply(m, src);
            // Compared by identity: replaceElem must return the very src it was given to mean
            // "unchanged".
            modified |= nsrc != src;
            prims.add(nsrc);
        }
        return modified ? concatenate(prims) : old;
    }

    /** one source for the primitives' sources in turn: the first one when they are all equal */
    static <T> IElemSource<T> concatenate(List<IElemSource<T>> prims) {
        // An empty list gives an empty PrimList, not a collapsed source.
        return !prims.isEmpty() && prims.stream().allMatch(src -> src.equals(prims.get(0))) ? prims.get(0) : new PrimList<>(prims);
    }

    /** the per-vertex elements as a mesh: ALL_SAME when optimize and they are all equal */
    public static <T> ElementMesh<T> toMesh(Class<T> type, List<T> elements, int vertsPerPrim, boolean optimize) {
        // With optimize false, or with no elements, the result is always PER_VERTEX.
        boolean same = optimize && !elements.isEmpty() && elements.stream().allMatch(e -> e.equals(elements.get(0)));
        List<T> list = same ? elements.subList(0, 1) : elements;
        // The array is made with the type's runtime class, not as Object[].
        T[] array = list.toArray((T[]) Array.newInstance(type, list.size()));
        return new ElementMesh<>(same ? ElementMesh.Mapping.ALL_SAME : ElementMesh.Mapping.PER_VERTEX, array, vertsPerPrim);
    }

    /**
     * A source of one source for each primitive.
     */
    private static class PrimList<T> implements IElemSource<T>, Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * The list is held as given, not copied.
         */
        private final List<IElemSource<T>> d_prims;

        PrimList(List<IElemSource<T>> prims) {
            d_prims = prims;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof PrimList && ((PrimList<?>) obj).d_prims.equals(d_prims);
        }

        @Override
        public int getNumPrims() {
            return d_prims.size();
        }

        @Override
        public IElemSource<T> subset(int begin, int length) {
            // Copied out of the sublist view so the result does not depend on this list. begin +
            // length past the size throws.
            return concatenate(new ArrayList<>(d_prims.subList(begin, begin + length)));
        }

        @Override
        public IElemSource<T> getPrimSource(int primix) {
            return d_prims.get(primix);
        }

        @Override
        public T getPrimVertElement(int primix, int vix) {
            // Each held source stands for its one primitive, so it is read at primitive 0.
            return d_prims.get(primix).getPrimVertElement(0, vix);
        }

        @Override
        public IElemSource<T> transform(Class<T> type, UnaryOperator<T> xform) {
            List<IElemSource<T>> prims = new ArrayList<>(d_prims.size());
            for (IElemSource<T> src : d_prims)
                prims.add(src.transform(type, xform));
            // this is returned when every transformed source equals the one it came from.
            return prims.equals(d_prims) ? this : concatenate(prims);
        }

        @Override
        public List<T> generate(Class<T> type, List<? extends IPolygon> prims, IElemSource<Orient> primOrients, IPropsSrc props) {
            List<T> elements = new ArrayList<>();
            // primOrients and props are not used; the polygons give only their vertex counts,
            // primitive by primitive.
            for (int m = 0; m < prims.size(); m++)
                for (int n = 0; n < prims.get(m).getNumVerts(); n++)
                    elements.add(getPrimVertElement(m, n));
            return elements;
        }

        @Override
        public IElemSource<T> postConcatenate(IElemSource<T> source) {
            // Gives null, not a list, when source is unbounded.
            if (source.isUnbounded())
                return null;
            List<IElemSource<T>> prims = new ArrayList<>(d_prims);
            prims.addAll(source.getPrimList());
            // Built directly, not through concatenate, so equal sources are not collapsed here.
            return new PrimList<>(prims);
        }

        @Override
        public IElemSource<T> preConcatenate(IElemSource<T> source) {
            if (source.isUnbounded())
                return null;
            List<IElemSource<T>> prims = new ArrayList<>(source.getPrimList());
            prims.addAll(d_prims);
            return new PrimList<>(prims);
        }

        @Override
        public boolean isComposite() {
            return true;
        }
    }
}
