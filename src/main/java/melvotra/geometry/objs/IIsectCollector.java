package melvotra.geometry.objs;

import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.scene3d.picking.GeomType;
import melvotra.util.TaskProgress;

/**
 * Receives the hits of a ray pick on geometry.
 */
public interface IIsectCollector {
	/**
	 * Collectors that wrap another one, as in Mesh, hand back the wrapped collector's progress
	 * unchanged.
	 */
	public TaskProgress getProgress();

	/** a vertex or edge hit */
	public void addNonFace(Object obj, Point3d p, GeomType type);

	/** a hit on the face that is primitive primIx of the picked geometry */
	public void addFace(Object obj, Point3d p, int primIx, Supplier<IFace> getPrim, Supplier<Vector3d> getNormal);

	/** a hit on unbounded geometry */
	public void addInfinite(Object obj, Point3d p, GeomType type, IPrimitive prim);
}
