/*
 * Checks how SnapInfo picks its final snap out of a chain of snap collections, and when it counts
 * as snapped. The last collection given decides the result. The fixtures share one reference point
 * (1,0,0), an edge hit lying at that point and a vertex hit at (2,0,0).
 */
package melvotra.scene3d.navtools;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IsectInfo;

class SnapInfoTest {
    private final Point3d d_ref = new Point3d(1, 0, 0);
    private final IsectInfo d_edge = new IsectInfo(GeomType.EDGE, "edge", d_ref);
    private final IsectInfo d_vert = new IsectInfo(GeomType.VERTEX, "vert", new Point3d(2, 0, 0));
    private final List<IsectInfo> d_onEdge = List.of(d_edge);

    @Test
    void lastConstraintGivesTheFinalSnap() {
        // The final collection lists the vertex first, so that first element is the final snap and
        // (2,0,0) is its location.
        SnapInfo s = new SnapInfo(5, new Point2d(), d_ref, d_onEdge, d_onEdge, List.of(d_vert, d_edge));
        assertSame(d_vert, s.getFinalSnap());
        assertEquals(new Point3d(2, 0, 0), s.getFinalSnapLocation());
        assertEquals(List.of(d_vert, d_edge), s.getFinalSnaps());
        assertTrue(s.isSnapped());
    }

    @Test
    void snappedOnlyWithSnapsOrAMovedLocation() {
        List<IsectInfo> none = Collections.emptyList();
        // The final snap here lies on the reference point and there are no other snaps, so this
        // does not count as snapped. A final vertex at (2,0,0) on the next line does count.
        assertFalse(new SnapInfo(5, new Point2d(), d_ref, none, d_onEdge).isSnapped());
        assertTrue(new SnapInfo(5, new Point2d(), d_ref, none, List.of(d_vert)).isSnapped());
        assertFalse(new SnapInfo().isSnapped());

        // An empty list of constraint collections leaves no final snap: the getters give null or
        // an empty collection instead of failing.
        SnapInfo unconstrained = new SnapInfo(5, new Point2d(), d_ref, d_onEdge, List.<Collection<IsectInfo>>of());
        assertFalse(unconstrained.isSnapped());
        assertNull(unconstrained.getFinalSnap());
        assertNull(unconstrained.getFinalSnapLocation());
        assertTrue(unconstrained.getFinalSnaps().isEmpty());
    }
}
