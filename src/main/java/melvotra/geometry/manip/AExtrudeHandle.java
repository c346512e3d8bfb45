package melvotra.geometry.manip;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Util3D;
import melvotra.geometry.objs.IGeom;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.LineConstraint;
import melvotra.util.Pair;

/**
 * A handle dragged along a geometry's extrusion direction: each move extrudes the geometry it began with by the distance
 * moved along that direction.
 */
public abstract class AExtrudeHandle<T extends IGeom> implements IHandle {
    private T d_geom;
    private T t_begin;
    private Point3d t_beginLoc;
    private Vector3d t_dir;

    public AExtrudeHandle(T geom) {
        d_geom = geom;
    }

    /** the geometry as the handle has last made it */
    protected T getManipGeom() {
        return d_geom;
    }

    /** the unit direction the handle moves along */
    protected abstract Vector3d getExtrudeDir(T geom);

    /** geom extruded by t along extrudeDir */
    protected abstract T extrude(T geom, Vector3d extrudeDir, double t) throws ManipException;

    @Override
    public Pair<SnapMode, IIsectFilter> getPickFilter() {
        return null;
    }

    @Override
    public ISnapConstraint getConstraint(Point3d handleLoc) {
        return new LineConstraint(handleLoc, getExtrudeDir(d_geom));
    }

    @Override
    public void begin(Point3d handleLoc, ISnapConstraint constraint) {
        // The start state is kept so each move extrudes the original by the total distance moved,
        // not the last result by the step; rounding does not build up over a drag.
        t_begin = d_geom;
        t_beginLoc = handleLoc;
        // Taken once so the direction does not turn as the geometry changes during the drag.
        t_dir = getExtrudeDir(d_geom);
    }

    @Override
    public T modify(Point3d newLoc) throws ManipException {
        // The dot product with the unit direction is the signed distance moved along it; motion
        // sideways to it is ignored.
        d_geom = extrude(t_begin, t_dir, Util3D.vector(t_beginLoc, newLoc).dot(t_dir));
        return d_geom;
    }

    @Override
    public T end() {
        // modify needs begin again after this.
        t_begin = null;
        return d_geom;
    }
}
