package melvotra.geometry.objs;

import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.util.CancelledException;
import melvotra.util.Pair;

/**
 * Receives the geometry that a region pick meets.
 */
public interface IBoxCollector {
	/** a vertex or edge in the region */
	public void addNonFace(Object obj) throws CancelledException;

	/** primitive primIx, a face, meets the region; a point of it and its normal on demand */
	public void addFace(Object obj, int primIx, Supplier<Pair<Point3d, Vector3d>> getPointAndNormal) throws CancelledException;
}
