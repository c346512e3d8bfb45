package melvotra.scene3d.picking;

import java.util.Collection;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.util.Pair;

/**
 * Callers must handle a null from snapRay and an empty collection from the snapPoint overload that
 * takes a projection direction, because the line and plane constraints return these.
 */
public interface ISnapConstraint {
    /**
     * Pick point from a ray
     */
    Pair<Point3d, Collection<IsectInfo>> snapRay(Point3d rayBegin, Vector3d rayDir);
    
    /**
     * Project a point onto this constraint
     */
    Collection<IsectInfo> snapPoint(Point3d p);
    
    /**
     * Project point onto this constraint, optionally along a projection direction
     */
    Collection<IsectInfo> snapPoint(Collection<IsectInfo> snaps, Vector3d pickRay);
    
    /**
     * Return a copy of this constraint with the transformation applied.
     */
    ISnapConstraint transform(Matrix4d xform);
}
