/*
 * Snaps rays and points onto a plane, reporting each result as a FACE hit whose object is the
 * constraint.
 */
package melvotra.scene3d.picking;

import java.util.Collection;
import java.util.Collections;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.util.Pair;

public class PlanarConstraint implements ISnapConstraint {
    public final Plane3d plane;

    public PlanarConstraint(Plane3d plane) {
        this.plane = plane;
    }

    @Override
    public Pair<Point3d, Collection<IsectInfo>> snapRay(Point3d rayBegin, Vector3d rayDir) {
        Point3d p = Inter3D.linePlaneIntersection(rayBegin, rayDir, plane, 1e-9);
        // A null intersection from Inter3D, computed with a 1e-9 tolerance, gives null instead of
        // a snap.
        return p == null ? null : new Pair<>(p, Collections.singleton(new IsectInfo(GeomType.FACE, this, p)));
    }

    @Override
    public Collection<IsectInfo> snapPoint(Point3d p) {
        Point3d isect = plane.projectOntoPlane(p);
        return Collections.singleton(new IsectInfo(GeomType.FACE, this, isect));
    }

    @Override
    public Collection<IsectInfo> snapPoint(Collection<IsectInfo> snaps, Vector3d projectionDir) {
        // Only the first snap is used; an empty collection makes next() throw
        // NoSuchElementException.
        IsectInfo snap = snaps.iterator().next();
        if (projectionDir != null) {
            Point3d p = Inter3D.linePlaneIntersection(snap.isectPoint, projectionDir, plane, 1e-9);
            // Unlike LineConstraint, a projection direction that never meets the plane yields an
            // empty collection instead of falling back to the perpendicular projection below.
            if (p == null)
                return Collections.emptyList();
            return Collections.singleton(new IsectInfo(GeomType.FACE, this, p));
        }
        return snapPoint(snap.isectPoint);
    }

    @Override
    public ISnapConstraint transform(Matrix4d xform) {
        return new PlanarConstraint(plane.transformBy(xform));
    }

}
