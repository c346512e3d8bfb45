/*
 * Snaps points and rays onto the infinite line through p along dir, reporting each result as an
 * EDGE hit whose object is the constraint itself.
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

public class LineConstraint implements ISnapConstraint {
    public final Point3d p;
    public final Vector3d dir;

    public LineConstraint(Point3d p, Vector3d dir) {
        this.p = p;
        this.dir = dir;
    }

    @Override
    public Pair<Point3d, Collection<IsectInfo>> snapRay(Point3d rayBegin, Vector3d rayDir) {
        double[] t = Inter3D.lineLineProximityT(rayBegin, rayDir, p, dir, 1e-9);
        // Missing or NaN closest-approach parameters give null rather than a snap.
        if (t == null || Double.isNaN(t[1]) || Double.isNaN(t[0]))
            return null;
        // When the closest approach lies behind rayBegin, the ray point is clamped to rayBegin
        // itself and the line point becomes the line's nearest point to rayBegin.
        if (t[0] < 0) {
            t[0] = 0;
            t[1] = Inter3D.nearestTOnLine(p, dir, rayBegin);
        }
        return new Pair<>(Util3D.linePoint(rayBegin, rayDir, t[0]),
                Collections.singleton(new IsectInfo(GeomType.EDGE, this, Util3D.linePoint(p, dir, t[1]))));
    }

    @Override
    public Collection<IsectInfo> snapPoint(Collection<IsectInfo> snaps, Vector3d projectionDir) {
        assert(!snaps.isEmpty());
        IsectInfo first = snaps.iterator().next();
        // With a direction, the first snap point is moved along it to where that direction passes
        // closest to the line; if no line parameter comes back, control falls through to a plain
        // nearest-point projection.
        if (projectionDir != null) {
            double[] t = Inter3D.lineLineProximityT(first.isectPoint, projectionDir, p, dir, 1e-9);
            if (t != null && !Double.isNaN(t[1]))
                return Collections.singleton(new IsectInfo(GeomType.EDGE, this, Util3D.linePoint(p, dir, t[1])));
        }
        return snapPoint(snaps.iterator().next().isectPoint);
    }

    @Override
    public Collection<IsectInfo> snapPoint(Point3d p) {
        Point3d isect = Inter3D.nearestPointOnLine(this.p, dir, p);
        return Collections.singleton(new IsectInfo(GeomType.EDGE, this, isect));
    }

    @Override
    public ISnapConstraint transform(Matrix4d xform) {
        Point3d pa = Util3D.xform(xform, p);
        Vector3d da = Util3D.xform(xform, dir);
        return new LineConstraint(pa, da);
    }

}
