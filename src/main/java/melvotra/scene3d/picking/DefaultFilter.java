package melvotra.scene3d.picking;

import java.io.Serializable;
import java.util.EnumSet;

/**
 * Accepts every object and intersection, and every geometry type or only the given ones.
 */
public class DefaultFilter implements IIsectFilter, Serializable {
    private static final long serialVersionUID = 1L;

    private final EnumSet<GeomType> d_types;

    /** accepts all geometry types */
    public DefaultFilter() {
        d_types = EnumSet.allOf(GeomType.class);
    }

    /** accepts only the given geometry types */
    public DefaultFilter(GeomType... types) {
        // Starts empty, so giving no types accepts no geometry type; a type given twice is added
        // once.
        d_types = EnumSet.noneOf(GeomType.class);
        for (GeomType type : types)
            d_types.add(type);
    }

    @Override
    public boolean acceptPickObject(Object obj) {
        // Only geometry types are filtered; every object, object type and intersection passes.
        return true;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public boolean acceptPickObjType(Class type) {
        return true;
    }

    @Override
    public boolean acceptIntersection(IsectInfo info) {
        return true;
    }

    @Override
    public boolean acceptGeomType(Object source, GeomType type) {
        return d_types.contains(type);
    }
}
