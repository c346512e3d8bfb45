/*
 * Carries one pick or snap hit: the object hit, the geometry kind, the hit point, suppliers that
 * give the primitive and face normal on demand, the primitive properties and a RayPointProx value.
 */
package melvotra.scene3d.picking;

import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.objs.IPrimitive;
import melvotra.scene3d.geom.IPrimProps;

/**
 * A single pick or snap intersection result.
 */
public class IsectInfo {
    public final Object obj;
    public final GeomType searchType;
    public final Point3d isectPoint;
    public final Supplier<? extends IPrimitive> getPrim;
    public final Supplier<Vector3d> getFaceNormal;
    public final RayPointProx prox;
    public final IPrimProps props;
    
    public IsectInfo(GeomType searchType, Object obj, Point3d isectPoint,
                     Supplier<? extends IPrimitive> getPrim, Supplier<Vector3d> getFaceNormal, IPrimProps props,
                     RayPointProx prox)
    {
        this.getPrim = getPrim;
        this.getFaceNormal = getFaceNormal;
        this.searchType = searchType;
        this.obj = obj;
        this.props = props;
        // Copying the point keeps later changes to the caller's Point3d from moving this hit.
        this.isectPoint = new Point3d(isectPoint);
        this.prox = prox;
    }
    /**
     * Leaves primitive, normal, properties and prox null; the snap constraints use this form.
     */
    public IsectInfo(GeomType searchType, Object obj, Point3d isectPoint)
    {
        this(searchType, obj, isectPoint, null, null, null, null);
    }
    
    @Override
    public String toString() {
        return "Intersection: " + obj + " @ " + isectPoint;
    }
}
