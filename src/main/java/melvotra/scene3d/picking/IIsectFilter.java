package melvotra.scene3d.picking;

/**
 * Decides what a pick may hit: which objects, which kinds of object, which kinds of geometry and which intersections.
 */
public interface IIsectFilter {
    boolean acceptPickObject(Object obj);

    /**
     * Takes a raw Class, so implementations override it with a raw parameter, as DefaultFilter
     * does.
     */
    boolean acceptPickObjType(Class type);

    boolean acceptIntersection(IsectInfo info);

    boolean acceptGeomType(Object source, GeomType type);
}
