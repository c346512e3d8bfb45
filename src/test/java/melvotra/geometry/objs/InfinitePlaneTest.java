/*
 * Tests PlanarSurface, an unbounded plane given by the coefficients of ax+by+cz+d=0, for bounds,
 * flipping, transforms, projection and ray picks. Z1 is 2z-2=0, the plane z=1. Bounds are infinite
 * except when the normal lies along an axis, where they collapse to the plane's offset on that
 * axis.
 */
package melvotra.geometry.objs;

import static java.lang.Double.POSITIVE_INFINITY;
import static melvotra.geometry.objs.transform.TransformUtil.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import javax.vecmath.*;

import org.junit.jupiter.api.Test;

import melvotra.geometry.*;
import melvotra.geometry.objs.node.GeomNodeUtil;

class InfinitePlaneTest {
	static Point3d p(double x, double y, double z) { return new Point3d(x, y, z); }

	static final double I = POSITIVE_INFINITY;
	static final PlanarSurface Z1 = new PlanarSurface(new Plane3d(0, 0, 2, -2));

	static List<Point3d> box(double x, double y, double z, double w) {
		AABox b = new PlanarSurface(new Plane3d(x, y, z, w)).getBoundingBox(new AABox());
		return List.of(b.getMin(), b.getMax());
	}

	@Test
	void translatedNodeBoundsAndRayPick() {
		var h = new GeometryGroupTest.Hits();
		// Translating by 2 in z lifts z=1 to z=3, so the bounds are flat at 3. A ray down from z=5
		// hits at (1,2,3) with index 0 and the unit normal +z, although Z1's coefficients are not
		// normalized.
		var node = GeomNodeUtil.newNode(translate(0, 0, 2), Z1);
		AABox b = node.getBoundingBox(new AABox());
		assertEquals(List.of(p(-I, -I, 3), p(I, I, 3)), List.of(b.getMin(), b.getMax()));
		node.pickPoints(h, h, "s", p(1, 2, 5), new Vector3d(0, 0, -1), 9, null);
		assertEquals(List.of(0, p(1, 2, 3), new Vector3d(0, 0, 1)), h.hits);
	}

	@Test
	void boundsFlatOnlyAlongAnAxisNormal() {
		// For example, -2x+6=0 gives x=3 and y+4=0 gives y=-4. The tilted plane x+z=0 gets fully
		// infinite bounds.
		assertEquals(List.of(p(3, -I, -I), p(3, I, I)), box(-2, 0, 0, 6));
		assertEquals(List.of(p(-I, -4, -I), p(I, -4, I)), box(0, 1, 0, 4));
		assertEquals(List.of(p(-I, -I, 1), p(I, I, 1)), box(0, 0, 2, -2));
		assertEquals(List.of(p(-I, -I, -I), p(I, I, I)), box(1, 0, 1, 0));
	}

	@Test
	void flipTransformAndProject() {
		// Flipping negates the normal and keeps the plane through z=1. Translating by (1,0,-3)
		// moves the plane to z=-2, and project drops a point straight down onto z=1.
		Plane3d f = Z1.flipOrient().plane;
		assertEquals(List.of(new Vector3d(0, 0, -1), 0.0), List.of(f.getNormal(), f.distance(p(5, 5, 1))));
		assertSame(Z1, Z1.transform(IDENTITY_INFO, 0));
		Plane3d t = ((PlanarSurface) Z1.transform(translate(1, 0, -3).getInfo(), 0)).plane;
		assertEquals(List.of(new Vector3d(0, 0, 1), 0.0), List.of(t.getNormal(), t.distance(p(5, 5, -2))));
		assertEquals(p(4, 5, 1), Z1.project(p(4, 5, 9)));
	}

	@Test
	void rayPickMisses() {
		var h = new GeometryGroupTest.Hits();
		// A ray along x runs parallel to the plane and records nothing. With ok emptied, the
		// downward hit is filtered out, so no hits are collected at all.
		Z1.pickPoints(h, h, "s", p(0, 0, 5), new Vector3d(1, 0, 0), 9, null);
		h.ok.clear();
		Z1.pickPoints(h, h, "s", p(0, 0, 5), new Vector3d(0, 0, -1), 9, null);
		assertTrue(h.hits.isEmpty());
	}
}
