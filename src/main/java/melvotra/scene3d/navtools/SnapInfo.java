/*
 * Collects the outcome of one snapping pass: a reference point in 3D and on screen, the raw snap
 * hits, and an ordered deque of constrained hit collections whose last entry counts as the final
 * snap. The getters read that last entry, and isSnapped compares it with the raw hits and the
 * reference point.
 */
package melvotra.scene3d.navtools;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IsectInfo;

public class SnapInfo {
    public final long timestamp;
    public final Point3d referenceSnap;
    public final Point2d referenceSnapSc;
    public final Collection<IsectInfo> snaps;
    public final Deque<Collection<IsectInfo>> constrained;
    
    
    /**
     * Gives an unsnapped state: one constrained VERTEX hit at the origin with no object, no raw
     * snaps and a reference point also at the origin, so isSnapped returns false.
     */
    public SnapInfo() {
        this(Long.MAX_VALUE, new Point2d(), new Point3d(), Collections.emptyList(),
                Collections.singleton(new IsectInfo(GeomType.VERTEX, null, new Point3d())));
    }
    @SafeVarargs
    public SnapInfo(long timestamp, Point2d referenceSnapSc,
                    Point3d referenceSnap, Collection<IsectInfo> referenceSnaps,
                    Collection<IsectInfo> ... constrainedLocs) {
        this(timestamp, referenceSnapSc, referenceSnap, referenceSnaps,
            Arrays.asList(constrainedLocs));
    }
    public SnapInfo(long timestamp, Point2d referenceSnapSc,
                    Point3d referenceSnap, Collection<IsectInfo> referenceSnaps,
                    Collection<Collection<IsectInfo>> constrainedLocs) {
        this.timestamp = timestamp;
        // Only the outer collection is copied, so the inner collections stay shared with the
        // caller; ArrayDeque throws on null entries.
        this.constrained = new ArrayDeque<>(constrainedLocs);
        this.referenceSnapSc = referenceSnapSc;
        this.referenceSnap = referenceSnap;
        this.snaps = referenceSnaps;
    }

    public boolean isSnapped() {
        // Testing emptiness first avoids calling equals on the null that getFinalSnapLocation
        // returns for an empty deque.
        return !constrained.isEmpty()
                && (!snaps.isEmpty()
                        || !getFinalSnapLocation().equals(referenceSnap));
    }
    public Point3d getFinalSnapLocation() {
        Collection<IsectInfo> last = constrained.peekLast();
        // The last collection must be non-empty, or iterator().next() throws
        // NoSuchElementException.
        return last == null ? null : last.iterator().next().isectPoint;
    }
    public IsectInfo getFinalSnap() {
        Collection<IsectInfo> last = constrained.peekLast();
        return last == null ? null : last.iterator().next();
    }
    public Collection<IsectInfo> getFinalSnaps() {
        Collection<IsectInfo> last = constrained.peekLast();
        return last == null ? Collections.emptyList() : last;
    }
}
