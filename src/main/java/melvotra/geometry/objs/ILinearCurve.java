/*
 * Defines curves made only of straight segments through an ordered vertex list, with default
 * closing and per-vertex dragging. close() returns this when already closed, and wraps an open
 * curve whose first and last vertices are equal in a ClosedLinearCurve. Each Handle copies the
 * vertices in begin, replaces its one vertex in modify by building a new curve through newCurve,
 * and drops the copy in end, so begin must run before modify.
 */
package melvotra.geometry.objs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Point3d;

import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.IManipulatable;
import melvotra.geometry.manip.ManipException;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.util.Pair;

// curves that are made up entirely from line seg segments (Polyline or Line)
// these curves have no intermediate points besides the vertices
public interface ILinearCurve extends ICurve, IManipulatable {

	public int getNumVerts();

	public Point3d getVert(int ix);

	@Override
	public ILinearCurve transform(TransformInfo ti, int options);

	@Override
	public ILinearCurve optimize(IPointOptimizer pool);

	public ILinearCurve newCurve(Point3d... verts);

	public ILinearCurve reverse();

	// ICurve default methods
	@Override
	default ICurve close() {
		if (isClosed())
			return this;

		// open, but the last vertex matches the first
		if (getNumVerts() > 2 && getVert(0).equals(getVert(getNumVerts() - 1)))
			return new ClosedLinearCurve(this);

		return null;
	}

	// manipulatable
	@Override
	default Collection<? extends IHandle> generateManipHandles() {
		List<IHandle> handles = new ArrayList<>(getNumVerts());
		for (int m = 0; m < getNumVerts(); m++)
			handles.add(new Handle(this, m));
		return handles;
	}

	// manipulatable
	static class Handle implements IHandle {
		private ILinearCurve d_geom;
		private final int d_ix;
		/**
		 * Scratch copy of the vertices, filled by begin and set back to null by end; modify writes
		 * into it, so it needs begin first.
		 */
		private Point3d[] t_verts;

		public Handle(ILinearCurve geom, int ix) {
			d_geom = geom;
			d_ix = ix;
		}

		@Override
		public boolean equals(Object obj) {
			// Handles compare by vertex index only, so handles at the same index on different
			// curves are equal; hashCode matches this.
			return obj == this || (obj instanceof Handle && ((Handle) obj).d_ix == d_ix);
		}

		@Override
		public int hashCode() {
			return d_ix;
		}

		@Override
		public IGeomNode getGeom() {
			return GeomNodeUtil.newNode(new Point(d_geom.getVert(d_ix)));
		}

		@Override
		public Pair<SnapMode, IIsectFilter> getPickFilter() {
			return null;
		}

		@Override
		public ISnapConstraint getConstraint(Point3d handleLoc) {
			return null;
		}

		@Override
		public void begin(Point3d handleLoc, ISnapConstraint constraint) {
			t_verts = new Point3d[d_geom.getNumVerts()];
			for (int m = 0; m < t_verts.length; m++)
				t_verts[m] = d_geom.getVert(m);
		}

		@Override
		public Object modify(Point3d newLoc) throws ManipException {
			// The same array is reused across calls, so each rebuilt curve carries every earlier
			// drag plus this one.
			t_verts[d_ix] = newLoc;
			d_geom = d_geom.newCurve(t_verts);
			return d_geom;
		}

		@Override
		public Object end() {
			t_verts = null;
			return d_geom;
		}
	}
}
