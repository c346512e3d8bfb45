/*
 * Snaps everything to one fixed point p, reported as a VERTEX hit owned by the constraint.
 */
package melvotra.scene3d.picking;

import java.util.Collection;
import java.util.Collections;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Inter3D;
import melvotra.geometry.Util3D;
import melvotra.util.Pair;

public class PointConstraint implements ISnapConstraint {
    public final Point3d p;

    public PointConstraint(Point3d p) {
        this.p = p;
    }


    @Override
    public Collection<IsectInfo> snapPoint(Point3d p) {
        // The argument is ignored; the hit is always this.p, and IsectInfo copies it, so the
        // result doesn't alias the field.
        return Collections.singleton(new IsectInfo(GeomType.VERTEX, this, this.p));
    }

    @Override
    public Pair<Point3d, Collection<IsectInfo>> snapRay(Point3d rayBegin, Vector3d rayDir) {
        // The ray position returned is the ray's nearest point to p, while the snapped hit is p
        // itself.
        Point3d nearest = Inter3D.nearestPointOnLine(rayBegin, rayDir, p);
        return new Pair<>(nearest, Collections.singleton(new IsectInfo(GeomType.VERTEX, this, p)));
    }

    @Override
    public Collection<IsectInfo> snapPoint(Collection<IsectInfo> snaps, Vector3d restrictedDir) {
        assert(!snaps.isEmpty());
        // restrictedDir is ignored, and the first snap's point is passed to an overload that
        // discards it.
        return snapPoint(snaps.iterator().next().isectPoint);
    }

    @Override
    public ISnapConstraint transform(Matrix4d xform) {
        return new PointConstraint(Util3D.xform(xform, p));
    }

}
