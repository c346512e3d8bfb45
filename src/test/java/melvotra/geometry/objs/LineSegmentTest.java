/*
 * Tests LineSeg from A=(0,0,0) to B=(2,0,0). It covers handle drags through a translated node,
 * equality with and without direction, evaluation and trimming over the parameter range [0,1],
 * tangents, transforms, point pooling, conversion to a mesh, and ray and hull picking of the ends
 * and the body.
 */
package melvotra.geometry.objs;

import static melvotra.geometry.objs.transform.TransformUtil.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import javax.vecmath.*;

import org.junit.jupiter.api.Test;

import melvotra.geometry.*;
import melvotra.geometry.objs.node.*;
import melvotra.scene3d.picking.*;

class LineSegmentTest {
	static Point3d p(double x, double y, double z) { return new Point3d(x, y, z); }

	static final Point3d A = p(0, 0, 0), B = p(2, 0, 0);
	static final LineSeg S = new LineSeg(A, B);

	@Test
	void nodeHandleMovesOneEnd() throws Exception {
		// Handle 1 drags the end at B, seen at (2,0,1) through the node's z offset. It has no
		// constraint, and the drop point (3,3,1) maps back to local (3,3,0).
		var h = new ArrayList<>(GeomNodeUtil.newNode(translate(0, 0, 1), S).generateManipHandles()).get(1);
		assertNull(h.getConstraint(p(2, 0, 1)));
		h.begin(p(2, 0, 1), null);
		h.modify(p(3, 3, 1));
		assertEquals(new LineSeg(A, p(3, 3, 0)), ((IGeomNode) h.end()).getLocalGeom());
	}

	@Test
	void equalsEvaluateTrimReverseCloseAndTangents() {
		LineSeg r = S.reverse();
		assertNotEquals(S, r);
		assertTrue(S.equals(r, false));
		assertEquals(r, S.negate());
		// evaluate(.25) lies a quarter of the way along. trim(.25,.5) gives x from .5 to 1, and
		// trimming to the full range returns S itself. close returns null for both an open and a
		// zero-length segment.
		assertEquals(p(.5, 0, 0), S.evaluate(.25));
		assertSame(S, S.trim(0, 1));
		assertEquals(new LineSeg(p(.5, 0, 0), p(1, 0, 0)), S.trim(.25, .5));
		assertNull(S.close());
		assertNull(new LineSeg(A, A).close());
		// With the positive orientation and false, the tangent is B-A unscaled. With the negative
		// orientation and true, it is reversed with unit length. A zero-length segment gives a
		// zero tangent.
		assertEquals(new Vector3d(2, 0, 0), S.getTangent(.5, Orient.POSITIVE, false));
		assertEquals(new Vector3d(-1, 0, 0), S.getTangent(0, Orient.NEGATIVE, true));
		assertEquals(new Vector3d(), new LineSeg(A, A).getTangent(0, Orient.POSITIVE, true));
	}

	@Test
	void transformOptimizeAndSegments() {
		assertSame(S, S.transform(IDENTITY_INFO, 0));
		assertEquals(new LineSeg(p(0, 1, 0), p(2, 1, 0)), S.transform(translate(0, 1, 0).getInfo(), 0));
		var pool = new IPointOptimizer.Pool();
		assertSame(S, S.optimize(pool));
		// After pooling S, an equal copy of B as first point comes back as the very instance B.
		assertSame(B, new LineSeg(new Point3d(B), A).optimize(pool).p1);
		Mesh m = S.getSegments(0);
		// getSegments gives a mesh with primtype 1 whose single primitive is S itself.
		assertEquals(List.of(1, S), List.of((int) m.primtype, m.getPrimitive(0)));
	}

	@Test
	void pickEndsNearestPointAndBox() throws Exception {
		var h = new GeometryGroupTest.Hits();
		h.ok = EnumSet.of(GeomType.EDGE, GeomType.EDGE_VERTEX);
		Vector3d y = new Vector3d(0, 1, 0);
		// The ray along +y at x=1.5, z=1 reports both ends as edge-vertex hits, then the edge at
		// its closest point (1.5,0,0).
		S.pickPoints(h, h, "s", p(1.5, -5, 1), y, 9, null);
		assertEquals(List.of(GeomType.EDGE_VERTEX, A, GeomType.EDGE_VERTEX, B, GeomType.EDGE, p(1.5, 0, 0)), h.hits);
		h.ok.remove(GeomType.EDGE_VERTEX);
		h.hits.clear();
		// With a length of 3 from y=-5, the ray stops short of the segment and records nothing.
		// The half-space x ≥ 1.9 holds B, so the accepted box pick adds the object "in". Once ok
		// is emptied, the pick of "refused" adds nothing.
		S.pickPoints(h, h, "s", p(1, -5, 1), y, 3, null);
		S.pickBox("in", h, new ConvexHull(new Plane3d(-1, 0, 0, 1.9)), h);
		h.ok.clear();
		S.pickBox("refused", h, new ConvexHull(new Plane3d(-1, 0, 0, 1.9)), h);
		assertEquals(List.of("in"), h.hits);
	}
}
