package melvotra.geometry.manip;

import javax.vecmath.Point3d;

import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.util.Pair;

/**
 * A point of a geometry that a tool drags: begin, modify with each new location, end. modify and end give the modified
 * geometry.
 */
public interface IHandle {
    /** the geometry that shows the handle */
    public IGeomNode getGeom();

    /** how picks snap while dragging, or null for the tool's own */
    public Pair<SnapMode, IIsectFilter> getPickFilter();

    /** where the handle may go when dragged from handleLoc, or null for anywhere */
    public ISnapConstraint getConstraint(Point3d handleLoc);

    /**
     * Called once before any modify; handleLoc is where the drag starts.
     */
    public void begin(Point3d handleLoc, ISnapConstraint constraint);

    public Object modify(Point3d newLoc) throws ManipException;

    public Object end();
}
