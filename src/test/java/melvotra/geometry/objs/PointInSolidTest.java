/*
 * Tests ManifoldSolid's point classification on the holed block from ExtrudedPolygonTest, both
 * with and without an R-tree. For a sheared extrusion, each grid point is mapped back along the
 * extrusion vector to z=0, which gives its parameter t and its base classification, and that
 * derived answer is compared with the solid's.
 */
package melvotra.geometry.objs;

import static melvotra.geometry.objs.ExtrudedPolygonTest.*;
import static melvotra.geometry.objs.ManifoldSolid.PointClassify.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.Test;

import melvotra.geometry.objs.ManifoldSolid.PointClassify;

class PointInSolidTest {
	@Test
	void classifiesAroundAHoledBlock() {
		ManifoldSolid solid = new ManifoldSolid(new ExtrudedPoly(HOLED, new Vector3d(0, 0, 2)), true);
		// (0.5,2,1) lies in the ring between the outer edge and the hole. z=2 is the top cap and
		// x=1 the hole wall, both on the boundary. (2,2) is in the hole and x=5 is beyond the
		// outer edge, both outside.
		assertEquals(INSIDE, solid.classify(p(0.5, 2, 1), 1e-9));
		assertEquals(ON_BOUNDARY, solid.classify(p(0.5, 2, 2), 1e-9));
		assertEquals(ON_BOUNDARY, solid.classify(p(1, 2, 1), 1e-9));
		assertEquals(OUTSIDE, solid.classify(p(2, 2, 1), 1e-9));
		assertEquals(OUTSIDE, solid.classify(p(5, 2, 1), 1e-9));
	}

	@Test
	void gridAgreesWithAndWithoutRTree() {
		Vector3d e = new Vector3d(1, 0.5, -2);
		ExtrudedPoly sheared = new ExtrudedPoly(HOLED, e);
		for (boolean tree : new boolean[] { true, false }) {
			ManifoldSolid solid = new ManifoldSolid(sheared, tree);
			for (int m = 0; m < 13 * 13 * 7; m++) {
				// The grid steps by 0.5, with x and y from -1 to 5 and z from -2.5 to 0.5. This
				// covers points on both sides of the solid, which spans z from -2 to 0.
				Point3d q = p(m % 13 / 2. - 1, m / 13 % 13 / 2. - 1, m / 169 / 2. - 2.5);
				double t = q.z / e.z;
				PointClassify base = HOLED.classify(p(q.x - t * e.x, q.y - t * e.y, 0), 1e-9);
				// For example, q=(1,1,-1) gives t=0.5 and the base point (0.5,0.75,0), which lies
				// in the ring, so the answer is INSIDE. A t of exactly 0 or 1 lies on a cap,
				// giving ON_BOUNDARY when the base point is inside or on the polygon.
				PointClassify expect = t < 0 || t > 1 || !base.positive ? OUTSIDE : t == 0 || t == 1 ? ON_BOUNDARY : base;
				assertEquals(expect, solid.classify(q, 1e-9), q + " tree " + tree);
			}
		}
	}
}
