/*
 * Tests findOccluder and findOccluderDistSq on a column of two unit cubes, front at z 4..5 and
 * back at 0..1, seen from above. The distance checks run under both a perspective and an
 * orthographic camera.
 */
package melvotra.scene3d.picking;

import static melvotra.scene3d.picking.RayPickingTest.*;
import static org.junit.jupiter.api.Assertions.*;

import javax.vecmath.Vector3d;

import org.junit.jupiter.api.Test;

import melvotra.scene3d.nativebuffered.View;
import melvotra.util.TaskProgress;

class OccluderQueriesTest {
    @Test
    void frontBoxOccludesTheBackBoxFace() {
        Obj front = box("front", 4);
        GeomPicker gp = new GeomPicker(new Scene(front, box("back", 0)), VIEW);
        // (.5,.5,1) is on the back cube's top face, and the front cube stands between it and the
        // camera.
        assertSame(front, gp.findOccluder(new TaskProgress(), p(.5, .5, 1)).obj);
    }

    @Test
    void closestOccluderItsDistanceOrNoneInBothProjections() {
        View ortho = new View(View.Camera.orthographic(p(.5, .5, 10), p(.5, .5, 0), new Vector3d(0, 1, 0), 4, 1, 100), 300, 200);
        for (View view : new View[] { VIEW, ortho }) {
            GeomPicker gp = new GeomPicker(new Scene(box("front", 4), box("back", 0)), view);
            // Starting from the back cube's bottom face, the reported hit is the front cube's top
            // face at z=5.
            assertTrue(gp.findOccluder(new TaskProgress(), p(.5, .5, 0), true).isectPoint.epsilonEquals(p(.5, .5, 5), 1e-9));
            // (.5,.5,4.5) is inside the front cube, 0.5 below its top face at z=5, so the squared
            // distance is 0.25. A point on that face, or beside both cubes at x=2, has no occluder
            // and gives NaN.
            assertEquals(.25, gp.findOccluderDistSq(p(.5, .5, 4.5)), 1e-9);
            assertEquals(Double.NaN, gp.findOccluderDistSq(p(.5, .5, 5)));
            assertEquals(Double.NaN, gp.findOccluderDistSq(p(2, .5, 0)));
        }
    }
}
