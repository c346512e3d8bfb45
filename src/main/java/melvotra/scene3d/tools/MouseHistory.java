package melvotra.scene3d.tools;

import java.awt.event.MouseEvent;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import javax.vecmath.Point3d;

import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.navtools.SnapInfo;
import melvotra.util.theUtil;

/**
 * Tracks a history of clicks by a user. Points undergo a commit/remove process that must be completed
 * with {@link #finalizePoints()}.
 * <p>
 * Committed: points recorded by a click (press, or release after a drag).
 * Temporary: points that are not committed; at most the last point in the history is temporary.
 * <p>
 * recordPt can be null, in which case the mouse event is ignored.
 */
public class MouseHistory {

	/**
	 * Uncommitted points can only come from addPoint, which first removes any uncommitted last
	 * point before appending.
	 */
	private final Deque<Point> d_history; //INVARIANT: at most last point is not committed.
	private final Deque<Point> d_undoRedoStack = new ArrayDeque<>();
	private final List<IListener> d_listeners = new ArrayList<>();
	private boolean d_duplicatePointsAllowed = false;

	public MouseHistory() {
		d_history = new ArrayDeque<>();
	}

	/** Controls whether a point equal to the previous point may be added. */
	public void setDuplicatesAllowed(boolean duplicates) {
		d_duplicatePointsAllowed = duplicates;
	}

	public boolean getDuplicatesAllowed() {
		return d_duplicatePointsAllowed;
	}

	public void addListener(IListener listener) {
		// Removing first means a listener added twice is notified only once, and re-adding it
		// moves it to the end of the notification order.
		d_listeners.remove(listener);
		d_listeners.add(listener);
	}

	public void removeListener(IListener listener) {
		d_listeners.remove(listener);
	}

	public void reset() {
		d_history   .clear();
		d_undoRedoStack.clear();
	}

	/** Returns last committed point, or null if nothing exists. Temporary point is hidden for this function. */
	public Point3d getLastCommitted() {
		Point p = getLastCommittedPoint();
		return p != null ? p.p : null;
	}

	public Point getLastCommittedPoint() {
		if(!d_history.isEmpty()) {

			// The temporary point is popped so that peekLast sees the last committed point, then
			// pushed back so the history is left unchanged.
			Point temporary = d_history.peekLast().committed ? null : d_history.removeLast();
			Point result    = !d_history.isEmpty()           ? d_history.peekLast() : null;

			//add temporary point back
			if(temporary != null)
				d_history.addLast(temporary);
			return result;
		}
		return null;
	}

	public void mouseMoved(CursorTool tool, MouseEvent e, SnapInfo recordPt) {
		if(recordPt == null)
			return;

		// Mouse movement never commits; each move replaces the temporary point.
		addPoint(recordPt, !recordPt.snaps.isEmpty(), false, false);
	}
	public void mousePressed(CursorTool tool, MouseEvent e, SnapInfo recordPt) {
		if(recordPt == null)
			return;

		if(e.getButton() == MouseEvent.BUTTON1) {
			addPoint(recordPt, !recordPt.snaps.isEmpty(), true, false);
		}
	}
	public void mouseDragged(CursorTool tool, MouseEvent e, SnapInfo recordPt) {
		if(recordPt == null)
			return;

		// Drag points stay temporary; only the release commits one.
		if(tool.isDragging(MouseEvent.BUTTON1) && tool.aboveTolerance(0)) {
			addPoint(recordPt, !recordPt.snaps.isEmpty(), false, true);
		}
	}
	public void mouseReleased(CursorTool tool, MouseEvent e, SnapInfo recordPt) {
		if(recordPt == null)
			return;

		// A plain click was already committed on press, so a release commits only when the drag
		// passed the tolerance.
		if(e.getButton() == MouseEvent.BUTTON1 && tool.dragAboveTolerance(0)) {
			addPoint(recordPt, !recordPt.snaps.isEmpty(), true, true);
		}
	}

	/**
	 * Removes the temporary point, if present, and commits the point before it.
	 * Does nothing if the last point is already committed.
	 */
	public void finalizePoints() {
		if(!d_history.isEmpty() && !d_history.peekLast().committed) {
			d_history.removeLast();
			if(!d_history.isEmpty())
				d_history.peekLast().committed = true;
		}
	}

	/** Appends point onto the history, supplying snap & commit info by arguments. */
	public void addPoint(SnapInfo recordPt, boolean commit) {
		// This overload always marks the point as snapped and not dragged.
		addPoint(recordPt, true, commit, false);
	}
	/** Appends point onto the history, supplying snap, commit & dragged info by arguments. */
	protected void addPoint(SnapInfo p, boolean snapped, boolean commit, boolean dragged) {
			//don't add points unless constraints are obeyed
			if(p == null || p.constrained.isEmpty())
				return;

			//replace the previous transient point
			if(!d_history.isEmpty() && !d_history.peekLast().committed)
				d_history.removeLast();

			//skip points equal to the previous point, unless duplicates are allowed
			if(!d_history.isEmpty() && !d_duplicatePointsAllowed && d_history.peekLast().p.equals(p.getFinalSnapLocation()))
				return;

			//final step: add & notify listeners
			Point point = new Point(p, snapped, dragged, commit);
			// The old temporary point was removed above, so appending keeps at most one
			// uncommitted point, at the end. A skipped duplicate also drops the old temporary
			// point.
			d_history.addLast(point);
			// Only commits clear redo, so moving the mouse after an undo keeps redo available.
			if(point.committed)
				d_undoRedoStack.clear(); //new commits clear redo
			for(IListener listener : d_listeners)
				listener.pointAdded(this, point); //TODO: reverse order? Pass through args to make sure nothing changes from our call?
	}

	public int size() {
		return d_history.size();
	}

	public int committedSize() {
		// By the invariant, only the last point can be uncommitted, so at most one point is left
		// out of the count.
		return (d_history.isEmpty() || d_history.getLast().committed) ? d_history.size() : d_history.size() - 1;
	}

	/** Returns history. Last point may or may not be committed. */
	public Deque<Point> getHistory() {
		// This is the live deque, so changes made through it bypass listeners and the undo stack.
		return d_history;
	}

	/** Filters all committed points into an unmodifiable collection. */
	public Collection<Point> getCommittedHistory() {
		return Collections.unmodifiableCollection(theUtil.filter(d_history, p->p.committed));
	}

	/** Returns points from history. Last point may or may not be committed. */
	public List<Point3d> getAllPoints() {
		List<Point3d> points = new ArrayList<>(d_history.size());
		for(Point p : d_history) {
			points.add(p.p);
		}
		return points;
	}

	/** Returns only committed points from history (actual click recorded). */
	public List<Point3d> getCommittedPoints() {
		List<Point3d> points = new ArrayList<>(d_history.size());
		for(Point p : d_history) {
			if(p.committed)
				points.add(p.p);
		}
		return points;
	}

	/** Returns final uncommitted point in the history. */
	public Point3d getTemporaryPoint() {
		return (!d_history.isEmpty() && !d_history.getLast().committed) ? d_history.getLast().p : null;
	}

	/** Moves the last committed point onto the redo stack. */
	public void undo() {
		if(!isUndoAvailable()) {
			assert false;
			return;
		}

		Point p = getLastCommittedPoint();
		// The stack is LIFO, so redo restores the most recently undone point first.
		d_undoRedoStack.push(p);
		// Removal is by identity, because Point.equals matches positions within 1e-9 and would
		// also drop other points at the same spot.
		d_history.removeIf(q -> q == p); //TODO: inefficient?
		//notify listeners of removal as a pointAdded call
		d_listeners.forEach(listener->listener.pointAdded(this, p));
	}

	public boolean isUndoAvailable() {
		// A lone temporary point does not count; undo needs a committed point.
		return getLastCommittedPoint() != null;
	}

	/** Restores the last undone point, and keeps the temporary point last if it was present. */
	public void redo() {
		if(!isRedoAvailable()) {
			assert false;
			return;
		}

		//remove current temporary point (that needs to be put back afterwards)
		Point pTransientPreview = null;
		// The temporary point is taken off so the restored point goes before it and the temporary
		// point stays last.
		if(!d_history.isEmpty() && !d_history.peekLast().committed) {
			pTransientPreview = d_history.removeLast();
		}

		Point p = d_undoRedoStack.pop();
		d_history.addLast(p);

		//restore temporary point
		if(pTransientPreview != null)
			d_history.addLast(pTransientPreview);
		//notify listeners of addition
		d_listeners.forEach(listener->listener.pointAdded(this, p));
	}

	public boolean isRedoAvailable() {
		// ArrayDeque holds no nulls, so a null peek means the stack is empty.
		return d_undoRedoStack.peek() != null;
	}

	public interface IListener {

		/**
		 * Also called by undo, after the point has been removed from the history.
		 */
		void pointAdded(MouseHistory history, @SuppressWarnings("PMD.ShortVariable") Point p);
	}

	/** Recorded point in a {@link MouseHistory} */
	public static class Point {

		/** Point on scene */
		public final Point3d p;
		/** What was snapped (includes p). */
		public final SnapInfo snap;
		/** Whether a snap was actually found. */
		public final boolean snapped;
		/** User dragged to this point. */
		public final boolean dragged;
		/** Whether this point is final. */
		public boolean committed;

		public Point(SnapInfo snap, boolean snapped, boolean dragged, boolean committed) {
			// The position is fixed at construction from the final snap location.
			this.p = snap.getFinalSnapLocation();
			this.snap = snap;
			this.snapped = snapped;
			this.committed = committed;
			this.dragged = dragged;
		}

		@Override
		public boolean equals(Object obj) {
			// Equality compares positions only, with each coordinate within 1e-9; snap, drag and
			// commit flags are ignored.
			return obj == this || obj instanceof Point && ((Point)obj).p.epsilonEquals(this.p, 1e-9);
		}
	}
}
