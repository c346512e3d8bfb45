/*
 * Builds two square loops in the z=0 plane and hands them to ExtrudedPoly with the offset (0,0,2).
 * It then prints the result's bounding box and face count, the caps and wall mesh that explode
 * yields, and how ManifoldSolid classifies four sample points.
 */
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.ExtrudedPoly;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.ManifoldSolid;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.PolyUtil;

/**
 * Extrudes a square with a square hole, prints its bounding box and exploded parts, and classifies a few points against
 * the solid.
 */
public class ExtrudedPolyExample {
	public static void main(String[] args) {
		// The outer 4x4 loop runs counter-clockwise seen from +z, and the inner 2x2 loop runs
		// clockwise.
		Point3d[][] loops = {
				{ new Point3d(0, 0, 0), new Point3d(4, 0, 0), new Point3d(4, 4, 0), new Point3d(0, 4, 0) },
				{ new Point3d(1, 1, 0), new Point3d(1, 3, 0), new Point3d(3, 3, 0), new Point3d(3, 1, 0) } };
		IPolygon base = PolyUtil.newPoly(loops);
		ExtrudedPoly solid = new ExtrudedPoly(base, new Vector3d(0, 0, 2));

		// A fresh AABox has its min at +infinity and its max at -infinity, so it widens nothing on
		// its own.
		AABox bounds = solid.getBoundingBox(new AABox());
		System.out.println("bounding box: " + bounds.getMin() + " to " + bounds.getMax());
		System.out.println("manifold: " + solid.isManifold() + ", faces: " + solid.getNumPrims(1));

		List<IGeom> parts = new ArrayList<>();
		solid.explode(parts);
		for (IGeom part : parts) {
			if (part instanceof IPolygon) {
				IPolygon cap = (IPolygon) part;
				System.out.println("cap: area " + cap.getArea() + ", normal " + cap.getNormal(true));
			} else if (part instanceof Mesh) {
				Mesh walls = (Mesh) part;
				System.out.println("walls: " + walls.getPrimitives().size() + " quads");
			}
		}

		ManifoldSolid classifier = new ManifoldSolid(solid, true);
		// In order, these points lie in the ring at mid-height, inside the inner square, on the
		// top plane z=2 over the ring, and beyond the outer square.
		Point3d[] points = { new Point3d(0.5, 0.5, 1), new Point3d(2, 2, 1), new Point3d(2, 0.5, 2), new Point3d(5, 5, 5) };
		for (Point3d p : points)
			System.out.println(p + ": " + classifier.classify(p, 1e-9));
	}
}
