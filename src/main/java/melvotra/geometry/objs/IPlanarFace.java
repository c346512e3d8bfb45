package melvotra.geometry.objs;

import melvotra.geometry.Plane3d;

/**
 * A face that lies in a plane.
 */
public interface IPlanarFace extends IFace {
	/** the face's plane, its normal that of the face when ccw, reversed if not */
	public Plane3d getPlane(boolean ccw);

	/** the face as a polygon, curved edges split within edgeTol */
	public IPolygon toPoly(double edgeTol);
}
