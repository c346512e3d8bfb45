package melvotra.scene3d.navtools;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * A mouse listener for a drawing tool: tracks the pressed button, the press point and how far, in pixels, the mouse
 * has been dragged from it.
 */
public class CursorTool extends MouseAdapter {
    private final double d_tolerance;
    /**
     * NOBUTTON while no button is held.
     */
    private int d_button = MouseEvent.NOBUTTON;
    /**
     * Null until the first press; drags before it are ignored.
     */
    private Point d_pressPoint;
    private double d_dist;
    private double d_maxDist;

    /** @param tolerance pixels the mouse may move from the press point before a drag counts */
    public CursorTool(double tolerance) {
        d_tolerance = tolerance;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        // A new press resets both distances, so the previous drag's maximum is lost.
        d_button = e.getButton();
        d_pressPoint = e.getPoint();
        d_dist = 0;
        d_maxDist = 0;
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        if (d_pressPoint == null)
            return;
        // The straight-line distance from the press point, not the path length.
        d_dist = d_pressPoint.distance(e.getPoint());
        d_maxDist = Math.max(d_maxDist, d_dist);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        // Only the button that set d_button clears it; releasing any other button keeps it.
        if (e.getButton() == d_button)
            d_button = MouseEvent.NOBUTTON;
    }

    /** @return true while the button (MouseEvent.BUTTON1 ...) is held, so that moves are drags */
    public boolean isDragging(int button) {
        // NOBUTTON never counts, even while no button is held.
        return button != MouseEvent.NOBUTTON && d_button == button;
    }

    /** @return true if the mouse is now further from the press point than the tolerance plus slack pixels */
    public boolean aboveTolerance(int slack) {
        // Strictly greater: with tolerance 3 and slack 1, a distance of 4 pixels does not count
        // but 4.1 does.
        return d_dist > d_tolerance + slack;
    }

    /** @return true if the last drag went further from its press point than the tolerance plus slack pixels */
    public boolean dragAboveTolerance(int slack) {
        return d_maxDist > d_tolerance + slack;
    }
}
