package melvotra.geometry.objs;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.util.Pair;

/**
 * Geometry helpers: exploding, flattening and grouping, solids, and bounds through transforms.
 */
public class GeomUtil {
	/** @return the pieces of geom of the type, exploding what is not of it as far as it goes */
	public static <T> List<T> explode(IGeom geom, Class<T> type) {
		List<T> result = new ArrayList<>();
		explode(geom, type, result);
		return result;
	}

	/**
	 * A geom that is neither of the type nor explodable adds nothing. Pieces are searched depth
	 * first, in explode order.
	 */
	private static <T> void explode(IGeom geom, Class<T> type, List<T> result) {
		if (type.isInstance(geom))
			result.add(type.cast(geom));
		else if (geom.canExplode())
			for (IGeom piece : geom.explode(new ArrayList<>()))
				explode(piece, type, result);
	}

	/** @return the geometry in geom's groups, and in their groups, or geom itself when it is not a group */
	public static List<IGeom> flatten(IGeom geom) {
		List<IGeom> result = new ArrayList<>();
		// Only GeomGroup is opened here. Other explodable geometry, a Mesh for one, stays whole.
		if (geom instanceof GeomGroup)
			for (IGeom child : ((GeomGroup) geom).children)
				result.addAll(flatten(child));
		else
			result.add(geom);
		return result;
	}

	/** @return the empty geometry, the only one, or a group of them */
	public static IGeom group(List<IGeom> geoms) {
		// An empty list gives the shared EmptyGeom, and a single geom is returned as is, not
		// wrapped in a one-child group.
		return geoms.isEmpty() ? EmptyGeom.INSTANCE : geoms.size() == 1 ? geoms.get(0) : new GeomGroup(geoms);
	}

	/** @return the manifold form of geom when it can be made manifold, else geom */
	public static IGeom solidify(IGeom geom) {
		// A null pair from makeManifold also leaves geom unchanged.
		Pair<IGeom, ?> solid = geom.canBeMadeManifold() ? geom.makeManifold() : null;
		return solid == null ? geom : solid.v1;
	}

	/** @return a box that adds what it is given to bounds, transformed by ti; bounds itself for the identity */
	public static AABox getBoundsTransformer(TransformInfo ti, AABox bounds) {
		// The identity needs no wrapper, so adds go straight into bounds.
		return ti.isIdentity() ? bounds : new BoundsTransformer(ti.getMatrix(), bounds);
	}

	/** grows aabb by the bounds of geom transformed by ti */
	public static AABox getTransformedBounds(TransformInfo ti, IGeom geom, AABox aabb) {
		// The transformer is only a funnel. Every add lands in aabb, which is why aabb is returned
		// and not the call's result.
		geom.getBoundingBox(getBoundsTransformer(ti, aabb));
		return aabb;
	}

	/**
	 * An AABox whose adds pass, transformed, into d_bounds. Its own extent is never set, and add
	 * returns this so later adds are transformed too.
	 */
	private static class BoundsTransformer extends AABox {
		private static final long serialVersionUID = 1L;

		private final Matrix4d d_mat;
		private final AABox d_bounds;

		public BoundsTransformer(Matrix4d mat, AABox bounds) {
			d_mat = mat;
			d_bounds = bounds;
		}

		@Override
		public AABox add(Point3d p) {
			d_bounds.add(Util3D.xform(d_mat, p));
			return this;
		}

		@Override
		public AABox add(AABox bb) {
			// The transform is applied to a new box built from bb.
			d_bounds.add(new AABox(bb).transformEq(d_mat));
			return this;
		}
	}
}
