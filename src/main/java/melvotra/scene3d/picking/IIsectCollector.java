package melvotra.scene3d.picking;

import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IPrimitive;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.util.TaskProgress;

/**
 * Receives the hits of a ray pick on displayed geometry, with the display properties of faces.
 */
public interface IIsectCollector {
    /**
     * The progress of the pick; cancelling it asks the pick to stop at its next check.
     */
    TaskProgress getProgress();

    /** a vertex or edge hit */
    void addNonFace(Object obj, Point3d p, GeomType type);

    /** a face hit; the face and its normal on demand */
    void addFace(Object obj, Point3d p, Supplier<IFace> getPrim, Supplier<Vector3d> getNormal, IPrimProps faceProps);

    /** a hit on unbounded geometry */
    void addInfinite(Object obj, Point3d p, GeomType type, IPrimitive prim);
}
