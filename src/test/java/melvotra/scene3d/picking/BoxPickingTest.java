/*
 * Tests GeomPicker.pickBox on the two-cube scene from RayPickingTest: which objects a screen
 * rectangle selects and in what order. It also checks how a caller filter, the scene's clipping
 * region and its pick configs change that result.
 */
package melvotra.scene3d.picking;

import static melvotra.scene3d.picking.RayPickingTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import javax.vecmath.Point2d;

import org.junit.jupiter.api.Test;

import melvotra.geometry.*;

class BoxPickingTest {
    @Test
    void boxOverTheViewPicksBothBoxes() {
        Obj front = box("front", 4), back = box("back", 0);
        // The rectangle spans the whole 200x200 view. The list comparison is exact, so the
        // iteration order of the returned collection is part of what is checked.
        var picked = new GeomPicker(new Scene(front, back), VIEW).pickBox(new Point2d(0, 0), new Point2d(200, 200));
        assertEquals(List.of(front, back), new ArrayList<>(picked));
    }

    @Test
    void partlyMetObjectsFiltersClipsAndConfigs() {
        Obj front = box("front", 4), back = box("back", 0);
        Scene s = new Scene(front, back);
        GeomPicker gp = new GeomPicker(s, VIEW);
        // Both cubes sit under the view axis, which runs through screen centre (100,100). A
        // 4-pixel box around it therefore meets both, while the corner box (0,0)-(10,10) meets
        // neither.
        Point2d a = new Point2d(98, 98), b = new Point2d(102, 102), all = new Point2d(200, 200);
        assertEquals(List.of(front, back), new ArrayList<>(gp.pickBox(a, b)));
        assertEquals(List.of(), new ArrayList<>(gp.pickBox(new Point2d(0, 0), new Point2d(10, 10))));
        IIsectFilter notFront = new DefaultFilter() {
            @Override
            public boolean acceptPickObject(Object obj) { return obj != front; }
        };
        assertEquals(List.of(back), new ArrayList<>(gp.pickBox(a, b, notFront)));
        assertEquals(List.of(back), new ArrayList<>(gp.pickBox(new Point2d(0, 0), all, notFront)));
        // A clip bounded by the plane z=3 keeps the back cube (z 0..1) and drops the front cube (z
        // 4..5).
        s.clip = new ConvexHull(new Plane3d(0, 0, 1, -3));
        assertEquals(List.of(back), new ArrayList<>(gp.pickBox(a, b)));
        // A second config with an empty hull, like the Scene default that picked both cubes,
        // brings the front cube back, now listed after the back one.
        s.configs = new IPickConfig[] { s, () -> new ConvexHull() };
        assertEquals(List.of(back, front), new ArrayList<>(gp.pickBox(a, b)));
    }
}
