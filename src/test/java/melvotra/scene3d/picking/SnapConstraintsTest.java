/*
 * Tests the snap constraints: a manipulation handle's constraint, and the plane, line and point
 * constraints. snapRay returns the snapped point on the ray as v1 and the snaps as v2. snapPoint
 * moves existing snaps onto the constraint, optionally along a direction, and transform moves the
 * constraint by a matrix.
 */
package melvotra.scene3d.picking;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import javax.vecmath.*;

import org.junit.jupiter.api.Test;

import melvotra.geometry.Plane3d;
import melvotra.geometry.objs.*;
import melvotra.geometry.objs.node.*;
import melvotra.geometry.objs.transform.TransformUtil;

class SnapConstraintsTest {
    static Point3d p(double x, double y, double z) { return new Point3d(x, y, z); }
    static Vector3d v(double x, double y, double z) { return new Vector3d(x, y, z); }

    static final List<IsectInfo> SNAPS = List.of(new IsectInfo(GeomType.FACE, null, p(3, 2, 5)));
    /** a quarter turn about z and up 1 */
    static final Matrix4d M = new Matrix4d(0, -1, 0, 0, 1, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 1);

    static Point3d at(Collection<IsectInfo> snaps) {
        return snaps.iterator().next().isectPoint;
    }

    static List<Point3d> ray(ISnapConstraint c, double x, double y, double z, Vector3d d) {
        var r = c.snapRay(p(x, y, z), d);
        // Returns the point on the ray and the location of the first snap.
        return List.of(r.v1, at(r.v2));
    }

    @Test
    void topVertexOfTranslatedSolidSnapsToItsCapPlane() throws Exception {
        Point3d[] tri = { new Point3d(), p(1, 0, 0), p(1, 1, 0) };
        // A triangle is extruded by 1 in z and translated by 5 in x. The ray from (7,-2,3) along
        // (0,1,-1) reaches z=1 at (7,0,1), 2 beyond the grabbed vertex (5,0,1) in x. The local
        // first point therefore moves from (0,0,0) to (2,0,0), while the translation stays out of
        // the local geometry.
        var n = GeomNodeUtil.newNode(TransformUtil.translate(5, 0, 0), new ExtrudedPoly(PolyUtil.newPoly(tri, new int[1]), v(0, 0, 1)));
        var h = new ArrayList<>(n.generateManipHandles()).get(3);
        ISnapConstraint c = h.getConstraint(p(5, 0, 1));
        h.begin(p(5, 0, 1), c);
        h.modify(c.snapRay(p(7, -2, 3), v(0, 1, -1)).v1);
        assertEquals(p(2, 0, 0), ((ExtrudedPoly) ((IGeomNode) h.end()).getLocalGeom()).poly.getPoint(0, 0));
    }

    @Test
    void planeSnapsAlongTheRayTheDirectionOrItsNormal() {
        var c = new PlanarConstraint(new Plane3d(0, 0, 1, -1));
        // This is the plane z=1. The ray from (3,4,0) along (0,-1,1) meets it at t=1, at (3,3,1),
        // while a ray parallel to it gives null. With no direction, (3,2,5) drops along the normal
        // to (3,2,1). Along (1,0,1) it goes back 4 to (-1,2,1), and along the parallel (0,1,0)
        // there is no snap.
        assertEquals(List.of(p(3, 3, 1), p(3, 3, 1)), ray(c, 3, 4, 0, v(0, -1, 1)));
        assertNull(c.snapRay(new Point3d(), v(1, 0, 0)));
        assertEquals(p(3, 2, 1), at(c.snapPoint(SNAPS, null)));
        assertEquals(p(-1, 2, 1), at(c.snapPoint(SNAPS, v(1, 0, 1))));
        assertTrue(c.snapPoint(SNAPS, v(0, 1, 0)).isEmpty());
    }

    @Test
    void lineSnapsClampToTheRayStart() {
        // This is the x axis. From (2,1,1) along (1,1,0), the closest approach would be at t=-1,
        // so it is clamped to the ray start (2,1,1), whose nearest axis point is (2,0,0). The line
        // through (3,2,5) along (1,1,0) comes closest to the axis at (1,0,0). A direction along
        // the axis falls back to the perpendicular foot (3,0,0).
        var c = new LineConstraint(new Point3d(), v(1, 0, 0));
        assertEquals(List.of(p(2, 0, 1), p(2, 0, 0)), ray(c, 2, -1, 1, v(0, 1, 0)));
        assertEquals(List.of(p(2, 1, 1), p(2, 0, 0)), ray(c, 2, 1, 1, v(1, 1, 0)));
        assertNull(c.snapRay(p(0, 1, 0), v(2, 0, 0)));
        assertEquals(p(1, 0, 0), at(c.snapPoint(SNAPS, v(1, 1, 0))));
        assertEquals(p(3, 0, 0), at(c.snapPoint(SNAPS, v(1, 0, 0))));
        assertEquals(p(0, 7, 1), at(c.transform(M).snapPoint(p(5, 7, 0))));
    }

    @Test
    void pointSnapsToItsPoint() {
        Point3d p = p(1, 2, 3);
        var c = new PointConstraint(p);
        // The ray from (0,0,3) along y passes nearest (1,2,3) at (0,2,3), but the snap is always
        // the point itself.
        assertEquals(List.of(p(0, 2, 3), p), ray(c, 0, 0, 3, v(0, 5, 0)));
        assertEquals(p, at(c.snapPoint(SNAPS, null)));
        assertEquals(p(-2, 1, 4), at(c.transform(M).snapPoint(p)));
    }
}
