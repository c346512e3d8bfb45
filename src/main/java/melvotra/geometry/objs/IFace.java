package melvotra.geometry.objs;

import java.util.List;

import javax.vecmath.Point3d;

import melvotra.geometry.objs.ManifoldSolid.PointClassify;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.util.Pair;

/**
 * A surface primitive with an orientation; its front is the side its normal points to.
 */
public interface IFace extends IPrimitive {
	/** the same face seen from its other side */
	public IFace flipOrient();

	@Override
	public IFace transform(TransformInfo ti, int options);

	@Override
	public IFace optimize(IPointOptimizer pool);

	/**
	 * @return triangles (Mesh primtype 2) covering the face, and whether they wind counter-clockwise about the face normal
	 */
	public Pair<Mesh, Boolean> triangulate(double errorTol, boolean ccw);

	/** triangles covering the face, counter-clockwise about its normal */
	public default Mesh triangulate(double errorTol) {
		// The implementation may return the other winding; v2 tells which one it gave.
		Pair<Mesh, Boolean> tris = triangulate(errorTol, true);
		if (tris.v2)
			return tris.v1;
		// Swapping the second and third index of each triangle reverses its winding, e.g. (0,1,2)
		// becomes (0,2,1). The clone leaves the returned mesh's indices untouched, while the
		// vertices are shared.
		int[] indices = tris.v1.indices.clone();
		for (int m = 0; m < indices.length; m += 3) {
			indices[m + 1] = tris.v1.indices[m + 2];
			indices[m + 2] = tris.v1.indices[m + 1];
		}
		return new Mesh(tris.v1.vertices, indices, (byte) 2);
	}

	/** the nearest point of the face's surface */
	public Point3d project(Point3d p);

	public PointClassify classify(Point3d p, double tol);

	/** adds the curves that bound the face */
	public void getBoundary(List<ICurve> boundary);
}
