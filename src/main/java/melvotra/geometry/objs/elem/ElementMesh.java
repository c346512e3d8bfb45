package melvotra.geometry.objs.elem;

/**
 * Elements laid out for a mesh: one element for all vertices (ALL_SAME), or one per vertex of each primitive in turn
 * (PER_VERTEX).
 */
public class ElementMesh<ElemT> {

    public enum Mapping { ALL_SAME, PER_VERTEX }

    public final Mapping mapping;
    /**
     * When ALL_SAME only one element is meant for every vertex; when PER_VERTEX, one per vertex,
     * primitive after primitive.
     */
    public final ElemT[] elements;
    public final int vertsPerPrim;

    public ElementMesh(Mapping mapping, ElemT[] elements, int vertsPerPrim) {
        this.mapping = mapping;
        this.elements = elements;
        this.vertsPerPrim = vertsPerPrim;
    }
}
