/*
 * Tests a sphere bounding volume. The sphere starts in an invalid empty state, is grown in place
 * by points and other spheres, is scaled about the origin, is converted to and from axis-aligned
 * boxes, and is classified against boxes. The first test chains every change on one sphere, so
 * each expected center and radius follows from the step before. The second test checks that an
 * invalid sphere is ignored when passed as an argument, and is replaced outright when it is the
 * receiver.
 */
package melvotra.geometry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

import melvotra.geometry.search.Containment;

class BoundingSphereTest {
  @Test
  void growsScalesAndTestsBoxes() {
    BoundingSphere s = new BoundingSphere();
    assertFalse(s.isValid());
    // Two points 2 apart give a center at their midpoint (1,0,0) and a radius of 1.
    s.addEq(new Point3d(0, 0, 0)).addEq(new Point3d(2, 0, 0));
    assertEquals(new Point3d(1, 0, 0), s.center);
    assertEquals(1, s.radius, 1e-12);

    // The union with the sphere at x=4 of radius 1 spans x from 0 to 5, so the center becomes 2.5
    // and the radius 2.5.
    s.addEq(new BoundingSphere(new Point3d(4, 0, 0), 1));
    assertEquals(new Point3d(2.5, 0, 0), s.center);
    assertEquals(2.5, s.radius, 1e-12);
    // The sphere at 2.5 with radius 4 encloses the current one, so its radius 4 is taken. The next
    // one, at 3 with radius 1, spans 2..4 and lies inside, so the radius stays 4.
    s.addEq(new BoundingSphere(new Point3d(2.5, 0, 0), 4));
    assertEquals(4, s.radius, 1e-12);
    s.addEq(new BoundingSphere(new Point3d(3, 0, 0), 1));
    assertEquals(4, s.radius, 1e-12);

    // Scaling by .5 halves both the center (2.5 to 1.25) and the radius (4 to 2).
    s.scaleEq(.5);
    assertEquals(new Point3d(1.25, 0, 0), s.center);
    assertEquals(2, s.radius, 1e-12);
    s.addEq(new BoundingSphere(new Point3d(3, 0, 0), 6)); // encloses s
    // When the added sphere fully encloses s, the result is exactly that sphere rather than a
    // grown union.
    assertEquals(new Point3d(3, 0, 0), s.center);
    assertEquals(6, s.radius, 1e-12);

    BoundingSphere origin = new BoundingSphere(new Point3d(), 2);
    // The unit box's farthest corner is sqrt(3), about 1.73, from the origin, so a radius-2 sphere
    // holds it. The counts 8, 4 and 0 match how many box corners lie inside: the second box has
    // its four x=1 corners 1.22 away and its x=3 corners outside, and the third box's nearest
    // corner is about 2.6 away.
    assertEquals(Containment.INSIDE, origin.test(new AABox(-1, -1, -1, 1, 1, 1)));
    assertEquals(8, origin.contains(new AABox(-1, -1, -1, 1, 1, 1)));
    assertEquals(Containment.INTERSECTS, origin.test(new AABox(1, -.5, -.5, 3, .5, .5)));
    assertEquals(4, origin.contains(new AABox(1, -.5, -.5, 3, .5, .5)));
    assertEquals(Containment.OUTSIDE, origin.test(new AABox(1.5, 1.5, 1.5, 3, 3, 3)));
    assertEquals(0, origin.contains(new AABox(1.5, 1.5, 1.5, 3, 3, 3)));
  }

  @Test
  void boxRoundTripAndInvalidSpheres() {
    // A sphere built from the 2-unit box has its center (1,1,1) and its half-diagonal sqrt(3) as
    // radius. toAABox then extends the center by the radius on each axis, for example min x = 1 -
    // sqrt(3).
    BoundingSphere s = new BoundingSphere(new AABox(0, 0, 0, 2, 2, 2));
    assertEquals(new Point3d(1, 1, 1), s.center);
    assertEquals(Math.sqrt(3), s.radius, 1e-12);
    AABox bb = s.toAABox();
    assertEquals(1 - Math.sqrt(3), bb.getMin().x, 1e-12);
    assertEquals(1 + Math.sqrt(3), bb.getMax().z, 1e-12);

    BoundingSphere empty = new BoundingSphere();
    // Adding the invalid sphere leaves s unchanged, while adding s to the invalid one copies s
    // outright. After reset, a single point gives a valid sphere of radius 0.
    s.addEq(empty);
    assertEquals(Math.sqrt(3), s.radius, 1e-12);
    empty.addEq(s);
    assertEquals(s.center, empty.center);
    assertEquals(s.radius, empty.radius, 0);
    assertTrue(empty.reset().addEq(new Point3d(5, 5, 5)).isValid());
    assertEquals(0, empty.radius, 0);
  }
}
