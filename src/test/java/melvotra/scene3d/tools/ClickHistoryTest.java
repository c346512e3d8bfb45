/*
 * Drives MouseHistory with real Swing mouse events, passing each one to a CursorTool and then to
 * the history, together with a vertex snap at the event's x. Moves and drags leave a temporary
 * point, button-1 clicks and finished drags commit points, and listeners hear of changes. undo,
 * redo and finalizePoints rearrange the committed and temporary points.
 */
package melvotra.scene3d.tools;

import static java.awt.event.MouseEvent.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JPanel;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.navtools.SnapInfo;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IsectInfo;

class ClickHistoryTest {
    private final JPanel d_src = new JPanel();
    private final CursorTool d_tool = new CursorTool(3);
    private final MouseHistory d_hist = new MouseHistory();
    private final List<MouseHistory.Point> d_told = new ArrayList<>();

    /** feeds a real mouse event at (x, 0) to the tool, then to the history with a snap at (x, 0, 0) */
    private void send(int id, int x, int button) {
        // The event has time 0, no modifiers, position (x,0), one click, no popup trigger, and the
        // given button.
        MouseEvent e = new MouseEvent(d_src, id, 0, 0, x, 0, 1, false, button);
        Point3d p = new Point3d(x, 0, 0);
        SnapInfo snap = new SnapInfo(0, new Point2d(x, 0), p, Collections.emptyList(),
                Collections.singleton(new IsectInfo(GeomType.VERTEX, null, p)));
        switch (id) {
        case MOUSE_MOVED: d_tool.mouseMoved(e); d_hist.mouseMoved(d_tool, e, snap); break;
        case MOUSE_PRESSED: d_tool.mousePressed(e); d_hist.mousePressed(d_tool, e, snap); break;
        case MOUSE_DRAGGED: d_tool.mouseDragged(e); d_hist.mouseDragged(d_tool, e, snap); break;
        default: d_tool.mouseReleased(e); d_hist.mouseReleased(d_tool, e, snap);
        }
    }

    private static List<Point3d> xs(double... xs) {
        List<Point3d> ps = new ArrayList<>();
        for (double x : xs)
            ps.add(new Point3d(x, 0, 0));
        return ps;
    }

    @Test
    void clicksAndDragsBuildTheHistory() {
        d_hist.addListener((h, p) -> d_told.add(p));
        send(MOUSE_MOVED, 1, NOBUTTON);
        // A move with no button only sets a temporary point at the snap.
        assertEquals(new Point3d(1, 0, 0), d_hist.getTemporaryPoint());
        send(MOUSE_PRESSED, 2, BUTTON1);
        send(MOUSE_RELEASED, 2, BUTTON1);
        // A press and release at the same spot commit one point and clear the preview.
        assertNull(d_hist.getTemporaryPoint());
        send(MOUSE_PRESSED, 10, BUTTON1);
        send(MOUSE_DRAGGED, 12, NOBUTTON);
        // Two pixels into the drag from 10, no temporary point shows yet; at 20 there is one.
        assertEquals(xs(2, 10), d_hist.getAllPoints());
        send(MOUSE_DRAGGED, 20, NOBUTTON);
        assertEquals(new Point3d(20, 0, 0), d_hist.getTemporaryPoint());
        send(MOUSE_RELEASED, 20, BUTTON1);
        assertEquals(xs(2, 10, 20), d_hist.getCommittedPoints());
        // The release after the drag commits 20 and marks that entry as dragged.
        assertTrue(d_hist.getHistory().getLast().dragged);
        send(MOUSE_MOVED, 20, NOBUTTON);
        // A move onto the last committed point leaves the size at 3.
        assertEquals(3, d_hist.size());

        d_hist.undo();
        assertEquals(xs(2, 10), d_hist.getCommittedPoints());
        d_hist.redo();
        assertEquals(xs(2, 10, 20), d_hist.getCommittedPoints());
        assertEquals(7, d_told.size());
        // The last notification carries the redone point (20,0,0).
        assertEquals(new Point3d(20, 0, 0), d_told.get(6).p);
    }

    @Test
    void commitsRedoAndDuplicates() {
        // A button-3 press commits nothing.
        send(MOUSE_PRESSED, 2, BUTTON3);
        assertEquals(0, d_hist.committedSize());
        send(MOUSE_PRESSED, 2, BUTTON1);
        // A second press on the same spot is ignored until duplicates are allowed.
        send(MOUSE_PRESSED, 2, BUTTON1);
        assertEquals(1, d_hist.size());
        d_hist.setDuplicatesAllowed(true);
        send(MOUSE_PRESSED, 2, BUTTON1);
        assertEquals(xs(2, 2), d_hist.getCommittedPoints());

        d_hist.undo();
        // After the undo, a move sets the preview at 9. Redo restores the undone 2 and keeps 9 as
        // the temporary point.
        send(MOUSE_MOVED, 9, NOBUTTON);
        d_hist.redo();
        assertEquals(xs(2, 2, 9), d_hist.getAllPoints());
        assertEquals(new Point3d(9, 0, 0), d_hist.getTemporaryPoint());
        d_hist.undo();
        // A new commit after undo clears the redo state.
        send(MOUSE_PRESSED, 4, BUTTON1);
        assertFalse(d_hist.isRedoAvailable());

        send(MOUSE_MOVED, 7, NOBUTTON);
        // finalizePoints drops the preview at 7 and keeps the committed 2 and 4.
        d_hist.finalizePoints();
        assertEquals(xs(2, 4), d_hist.getAllPoints());
        assertNull(d_hist.getTemporaryPoint());

        // Adding a point from a SnapInfo with no snaps leaves the size at 2.
        d_hist.addPoint(new SnapInfo(0, new Point2d(), new Point3d(), Collections.emptyList()), true);
        assertEquals(2, d_hist.size());

        send(MOUSE_MOVED, 4, NOBUTTON); // a preview where the last click was
        // With a preview at 4 on the last click, undo removes that click but keeps 4 as the
        // temporary point.
        d_hist.undo();
        assertEquals(xs(2), d_hist.getCommittedPoints());
        assertEquals(new Point3d(4, 0, 0), d_hist.getTemporaryPoint());
    }
}
