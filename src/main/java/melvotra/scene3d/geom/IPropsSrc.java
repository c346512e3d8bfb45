package melvotra.scene3d.geom;

/**
 * The display properties of each primitive of a geometry, by primitive index.
 */
public interface IPropsSrc {
    /**
     * Called with the index of a primitive of the geometry; several indices may share one props
     * object.
     */
    IPrimProps get(int primIx);
}
