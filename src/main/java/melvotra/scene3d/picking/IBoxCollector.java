package melvotra.scene3d.picking;

import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.scene3d.geom.IPrimProps;
import melvotra.util.CancelledException;
import melvotra.util.Pair;

/**
 * Receives the displayed geometry that a region pick meets; throwing stops the search of the object.
 */
public interface IBoxCollector {
    /** a vertex or edge in the region */
    void addNonFace(Object obj) throws CancelledException;

    /** a face meeting the region; a point of it and its normal on demand */
    void addFace(Object obj, Supplier<Pair<Point3d, Vector3d>> getPointAndNormal, IPrimProps faceProps) throws CancelledException;
}
