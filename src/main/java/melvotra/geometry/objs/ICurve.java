package melvotra.geometry.objs;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.objs.transform.TransformInfo;

/**
 * A curve primitive over the parameter t, from 0 at its start to 1 at its end.
 */
public interface ICurve extends IPrimitive {
	public boolean isClosed();

	/** the closed form of this curve, or null if it does not end where it begins */
	public ICurve close();

	/**
	 * Point at parameter t: 0 at the start, 1 at the end.
	 */
	public Point3d get(double t);

	/** the tangent at t, along the curve for Orient.POSITIVE and against it for NEGATIVE */
	public Vector3d getTangent(double t, Orient orient, boolean normalize);

	/** the nearest point of the curve */
	public Point3d project(Point3d p, double tol);

	/** line segments (Mesh primtype 1) that follow the curve within errorTol */
	public Mesh getSegments(double errorTol);

	/**
	 * Transforming or optimizing a curve still gives a curve.
	 */
	@Override
	public ICurve transform(TransformInfo ti, int options);

	@Override
	public ICurve optimize(IPointOptimizer pool);
}
