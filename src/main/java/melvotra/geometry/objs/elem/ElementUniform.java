/*
 * Supplies one fixed attribute value for every primitive and vertex. The source therefore has no
 * size: getNumPrims reports INFINITE, and subsetting, per-primitive lookup and concatenation with
 * an equal source all hand back this same object. When geometry is built, the value is either
 * packed as a one-entry ElementMesh with ALL_SAME mapping, or exposed as a list whose every index
 * yields the value and whose size is the vertex count of the given polygons.
 */
package melvotra.geometry.objs.elem;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.AbstractList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;

import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.Mesh;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.util.theUtil;

/**
 * A constant value for an elements property. Generates a uniform elements
 */
public class ElementUniform<ElemT> implements IElemSource<ElemT>, Serializable {

    static final long serialVersionUID = 1L;

    public final ElemT element;

    public ElementUniform(ElemT element) {
        this.element = element;
    }

    @Override
    public boolean equals(Object obj) {
        // Two uniform sources are equal when their values are equal by Objects.equals, so two
        // sources that both hold null also compare equal.
        return obj == this || (obj instanceof ElementUniform
                && Objects.equals(((ElementUniform)obj).element, element));
    }

    @Override
    public IElemSource<ElemT> subset(int begin, int length) {
        return this;
    }

    @Override
    public IElemSource<ElemT> getPrimSource(int ix) {
        return this;
    }

    @Override
    public ElemT getPrimVertElement(int primix, int vix) {
        return element;
    }

    @Override
    public Iterator<ElemT> getPerPrimIterator(int offset) {

        // The iterator never ends because hasNext is always true, so callers must stop by their
        // own count.
        return new Iterator<ElemT>() {

            @Override
            public boolean hasNext() {
                return true;
            }

            @Override
            public ElemT next() {
                return element;
            }
        };
    }

    @Override
    public IElemSource<ElemT> postConcatenate(IElemSource<ElemT> source) {
        // Only an equal uniform source can be merged, which gives this object back; any other
        // source, including a uniform one with a different value, yields null.
        return this.equals(source)
                ? this
                : null;
    }

    @Override
    public IElemSource<ElemT> preConcatenate(IElemSource<ElemT> source) {
        return postConcatenate(source);
    }

    @Override
    public boolean isComposite() {
        return false;
    }

    @Override
    public int getNumPrims() {
        return INFINITE;
    }

    @Override
    public ElementUniform<ElemT> transform(Class<ElemT> type, UnaryOperator<ElemT> xform) {
        ElemT newElem = xform.apply(element);
        // The check is by identity: if xform returns the very same instance, no new source is
        // made.
        return newElem == element
                ? this
                : new ElementUniform<>(newElem);
    }

    @Override
    public ElementMesh<ElemT> generate(
            Class<ElemT> type,
            List<? extends IPolygon> prims,
            IElemSource<Elements.Orient> primOrients,
            IPropsSrc props,
            int vertsPerPrim, boolean optimize)
    {
        return generate(type, vertsPerPrim);
    }

    @Override
    public ElementMesh<ElemT> generate(Class<ElemT> type, IPrimitive source, Elements.Orient sourceOrient, Mesh mesh, IPrimProps primProps) {
        return generate(type, mesh.getNumVertsPerPrim());
    }

    private ElementMesh<ElemT> generate(Class<ElemT> type, int vertsPerPrim) {
        // The array is made by reflection from the runtime class because a generic ElemT[] cannot
        // be created directly. Its single slot serves all vertices: with vertsPerPrim 3 and any
        // number of triangles, the array still has length 1.
        ElemT[] elements = (ElemT[])Array.newInstance(type, 1);
        elements[0] = element;
        return new ElementMesh<>(ElementMesh.Mapping.ALL_SAME, elements, vertsPerPrim);
    }

    @Override
    public List<ElemT> generate(
            Class<ElemT> type,
            List<? extends IPolygon> prims,
            IElemSource<Elements.Orient> primOrients,
            IPropsSrc props)
    {
        return new UniformList(prims);
    }

    private class UniformList extends AbstractList<ElemT> {

        private final List<? extends IPrimitive> d_prims;
        private Integer d_size = null;

        public UniformList(List<? extends IPrimitive> prims) {
            d_prims = prims;
        }

        @Override
        public ElemT get(int index) {
            // Every index returns the value, and the index is not checked against size.
            return element;
        }

        @Override
        public synchronized int size() {
            // Size is computed on the first call and cached, and synchronized keeps concurrent
            // first calls from racing on d_size. Only primitives that theUtil.filter yields as
            // IPolygon add their vertex counts, so a triangle and a quad give 7.
            if (d_size == null) {

                int vcount = 0;
                for (IPolygon prim : theUtil.filter(d_prims, IPolygon.class))
                    vcount += prim.getNumVerts();
                d_size = vcount;
            }

            return d_size;
        }
    }
}
