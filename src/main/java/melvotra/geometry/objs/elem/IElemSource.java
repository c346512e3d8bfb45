/*
 * Defines a source of per-primitive vertex attributes that is either finite, with getNumPrims
 * giving its primitive count, or unbounded, signalled by INFINITE. Callers reach single primitives
 * through getPrimSource and getPrimVertElement, and the list and iterator helpers here are built
 * on those calls. Building geometry runs from the Mesh overload, which returns null for primitive
 * types 0 and 1, to the polygon-list overload. That overload asks the implementation for a flat
 * per-vertex list and packs it with Elements.toMesh.
 */
package melvotra.geometry.objs.elem;

import java.util.AbstractList;
import java.util.Iterator;
import java.util.List;
import java.util.function.UnaryOperator;

import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.Mesh;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.util.MappedIterator;

/**
 * A source of vertex attribute elements, i.e. Colors, Normals, etc, which may
 * be dynamically generated.
 */
public interface IElemSource<ElemT> {

    /**
     * Sentinel count for sources with no fixed number of primitives; being negative, it cannot
     * clash with a real count.
     */
    public static final int INFINITE = -1;

    public int getNumPrims();

    public default boolean isUnbounded() {
        return getNumPrims() == INFINITE;
    }

    public IElemSource<ElemT> subset(int begin, int length);

    public IElemSource<ElemT> getPrimSource(int primix);

    public default ElemT getPrimElement(int primix) {
        // The element of a primitive is taken to be that of its first vertex.
        return getPrimVertElement(primix, 0);
    }

    public ElemT getPrimVertElement(int primix, int vix);

    public IElemSource<ElemT> transform(Class<ElemT> type, UnaryOperator<ElemT> xform);

    /**
     * Generate this elements with the given primitives
     */
    public default ElementMesh<ElemT> generate(
            Class<ElemT> type,
            List<? extends IPolygon> prims,
            IElemSource<Elements.Orient> primOrients,
            IPropsSrc props,
            int vertsPerPrim, boolean optimize)
    {
        // A bounded source must cover exactly the given primitives, while an unbounded one fits
        // any count; this is checked only when assertions are enabled.
        assert (isUnbounded() || prims.size() == getNumPrims());
        return Elements.toMesh(type, generate(type, prims, primOrients, props), vertsPerPrim, optimize);
    }

    public List<ElemT> generate(
            Class<ElemT> type,
            List<? extends IPolygon> prims,
            IElemSource<Elements.Orient> primOrients,
            IPropsSrc props);

    public IElemSource<ElemT> postConcatenate(IElemSource<ElemT> source);

    public IElemSource<ElemT> preConcatenate(IElemSource<ElemT> source);

    public boolean isComposite();

    public default ElementMesh<ElemT> generate(
            Class<ElemT> type,
            Mesh mesh,
            IElemSource<Elements.Orient> faceOrients,
            IPropsSrc props)
    {
        // Mesh primitive types 0 and 1 produce no element mesh and return null. Every other type
        // goes through the polygon path with optimize set to true.
        switch(mesh.primtype) {

            case 0:
            case 1:
                return null;

            default:
                // The double cast through a raw List reinterprets the mesh primitives as polygons
                // without checking each one.
                return generate(type,
                        (List<? extends IPolygon>) (List) mesh.getPrimitives(),
                        faceOrients,
                        props,
                        mesh.getNumVertsPerPrim(), true);
        }
    }

    public default ElementMesh<ElemT> generate(Class<ElemT> type, IPrimitive source, Elements.Orient sourceOrient, Mesh mesh, IPrimProps primProps) {
        return null;
    }

    public default List<IElemSource<ElemT>> getPrimList() {

        int count = getNumPrims();

        // An unbounded source is shown as a list of Integer.MAX_VALUE entries, since List.size
        // cannot express an infinite length.
        if (count == IElemSource.INFINITE)
            count = Integer.MAX_VALUE;

        return new ElemList<>(this, count);
    }

    public default Iterator<IElemSource<ElemT>> getPrimIterator() {
        return getPrimIterator(0);
    }

    public default Iterator<IElemSource<ElemT>> getPrimIterator(int offset) {
        return new ElemIterator<>(this, getNumPrims(), offset);
    }

    public default Iterator<ElemT> getPerPrimIterator(int offset) {
        Iterator<IElemSource<ElemT>> it = getPrimIterator(offset);
        // Each per-primitive source is reduced to the element of its vertex 0.
        return new MappedIterator<>(it, src -> src.getPrimElement(0));
    }

    public default Iterator<ElemT> getPerPrimIterator() {
        return getPerPrimIterator(0);
    }

    public static class ElemIterator<ElemT> implements Iterator<IElemSource<ElemT>> {

        public final IElemSource<ElemT> elems;
        public final int size;

        private int ix;

        public ElemIterator(IElemSource<ElemT> elems, int size, int offset) {
            this.elems = elems;
            this.size = size;

            ix = offset;
        }

        @Override
        public IElemSource<ElemT> next() {
            // next relies on the caller having checked hasNext and passes ix straight to
            // getPrimSource.
            IElemSource<ElemT> next = elems.getPrimSource(ix);
            ++ix;
            return next;
        }

        @Override
        public boolean hasNext() {
            // With size INFINITE the iterator never ends. Otherwise it runs from the offset up to
            // size - 1, so size 5 with offset 2 yields primitives 2, 3 and 4.
            return size == IElemSource.INFINITE || ix < size;
        }

    }

    public static class ElemList<ElemT> extends AbstractList<IElemSource<ElemT>> {

        public final IElemSource<ElemT> elems;
        public final int size;

        public ElemList(IElemSource<ElemT> elems, int size) {
            this.elems = elems;
            this.size = size;
        }

        @Override
        public IElemSource<ElemT> get(int index) {
            // Entries are fetched on demand from the source rather than stored.
            return elems.getPrimSource(index);
        }

        @Override
        public int size() {
            return size;
        }
    }
}
