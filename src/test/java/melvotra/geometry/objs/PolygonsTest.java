/*
 * Checks polygon measurement, point classification, picking, handle edits, boundary extraction,
 * random sampling and triangulation. HOLED, p, box, ep and ALL come from ExtrudedPolygonTest, and
 * L is an L-shaped polygon built here. The assertions show HOLED lying in z = 0 with area 12, a
 * hole around (2, 2) and eight boundary segments. Several tests work out one quantity two ways, so
 * a change to one computation is caught by the other: summed triangle areas are checked against
 * getArea, and a sample mean against getCentroid.
 */
package melvotra.geometry.objs;

import static melvotra.geometry.objs.ExtrudedPolygonTest.*;
import static melvotra.geometry.objs.ManifoldSolid.PointClassify.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import java.util.function.Supplier;

import javax.vecmath.*;

import org.junit.jupiter.api.Test;

import melvotra.geometry.manip.IHandle;
import melvotra.geometry.objs.ExtrudedPolygonTest.Picks;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.scene3d.picking.*;

class PolygonsTest {
	/**
	 * A bottom strip 4 by 1 and an upright strip 1 by 3 give area 4 + 3 = 7, with vertices running
	 * counter-clockwise seen from +z.
	 */
	static final IPolygon L = PolyUtil.newPoly(new Point3d[][] { { p(0, 0, 0), p(4, 0, 0), p(4, 1, 0), p(1, 1, 0), p(1, 4, 0), p(0, 4, 0) } });

	@Test
	void holedPolygonMeasuresAndClassifies() {
		assertEquals(new Vector3d(0, 0, -1), HOLED.getNormal(false));
		assertEquals(12, HOLED.getArea(), 1e-12);
		assertEquals(p(2, 2, 0), HOLED.getCentroid());
		assertEquals(INSIDE, HOLED.classify(p(0.5, 2, 0), 1e-9));
		assertEquals(ON_BOUNDARY, HOLED.classify(p(4, 2, 0), 1e-9));
		assertEquals(ON_BOUNDARY, HOLED.classify(p(1, 2, 0), 1e-9));
		// The centroid itself classifies OUTSIDE because it falls in the hole, so for a holed
		// polygon the centroid is not an inside point.
		assertEquals(OUTSIDE, HOLED.classify(p(2, 2, 0), 1e-9));
		// Being 0.1 off the plane is far beyond the 1e-9 tolerance, so a point that lies inside
		// the outline but off the plane is still OUTSIDE.
		assertEquals(OUTSIDE, HOLED.classify(p(0.5, 2, 0.1), 1e-9));
		assertEquals(OUTSIDE, HOLED.classify(p(5, 2, 0), 1e-9));
	}

	@Test
	void centroidAndClassifyInAnyPlane() {
		assertEquals(7, L.getArea(), 1e-12);
		// The strip centroids are weighted by area: x = (4·2 + 3·0.5) / 7 = 9.5 / 7 = 19/14. y
		// comes out the same because the shape is symmetric about the line x = y.
		assertTrue(L.getCentroid().epsilonEquals(p(19 / 14., 19 / 14., 0), 1e-12));
		Matrix4d m = new Matrix4d();
		// rotY(π/2) sends (x, y, z) to (z, y, −x). So HOLED's inside point (0.5, 2, 0) lands at
		// (0, 2, −0.5), and the hole point (2, 2, 0) lands at (0, 2, −2).
		m.rotY(Math.PI / 2);
		IPolygon side = HOLED.transform(new TransformUtil.MatrixTransform(m).getInfo(), 0);
		assertEquals(INSIDE, side.classify(p(0, 2, -0.5), 1e-9));
		assertEquals(OUTSIDE, side.classify(p(0, 2, -2), 1e-9));
	}

	@Test
	void picksHandlesAndBoundary() throws Exception {
		Picks face = new Picks(GeomType.FACE), hole = new Picks(GeomType.FACE);
		// A downward ray over (0.5, 2) meets the face at z = 0 and records prim index 0 with the
		// hit point.
		HOLED.pickPoints(face, face, null, p(0.5, 2, 1), new Vector3d(0, 0, -1), 5, ALL);
		assertEquals(List.of(0), face.ixs);
		assertEquals(p(0.5, 2, 0), face.points.get(0));
		// This ray passes through the hole and must add nothing.
		HOLED.pickPoints(hole, hole, null, p(2, 2, 1), new Vector3d(0, 0, -1), 5, ALL);
		// This ray starts at z = 1 and runs along +x, parallel to the plane, so it never meets the
		// face.
		HOLED.pickPoints(hole, hole, null, p(0.5, 2, 1), new Vector3d(1, 0, 0), 5, ALL);
		assertEquals(List.of(), hole.ixs);
		Picks boxed = new Picks(GeomType.FACE), edge = new Picks(GeomType.FACE_EDGE);
		// Only the first box touches the face. The second spans z from 1 to 2, above the plane, so
		// boxed ends with the single index 0.
		HOLED.pickBox(null, boxed, box(3, 3, -1, 5, 5, 1), boxed);
		HOLED.pickBox(null, boxed, box(0, 0, 1, 4, 4, 2), boxed);
		// This box straddles the hole's segment from (3, 1) to (1, 1), and a FACE_EDGE pick is
		// expected to record −1 rather than a prim index.
		HOLED.pickBox(null, edge, box(1.5, 0.5, -1, 2.5, 1.5, 1), edge);
		assertEquals(List.of(0), boxed.ixs);
		assertEquals(List.of(-1), edge.ixs);

		List<IHandle> hs = new ArrayList<>(HOLED.generateManipHandles());
		// There are eight handles, the same count as the boundary segments. Handle 4 is driven
		// from (1, 1, 0).
		assertEquals(8, hs.size());
		IHandle h = hs.get(4);
		// The constraint plane contains (9, −9, 0), a point far outside the polygon, so the handle
		// is held to the unbounded plane rather than to the face.
		assertEquals(0, ((PlanarConstraint) h.getConstraint(p(1, 1, 0))).plane.distance(p(9, -9, 0)), 1e-12);
		h.begin(p(1, 1, 0), null);
		// Moving the hole corner from (1, 1) to (1, 0.5) adds the sliver triangle (1, 1), (1,
		// 0.5), (3, 1) to the hole. That triangle has area ½ · 0.5 · 2 = 0.5, so the area becomes
		// 12 − 0.5 = 11.5.
		assertEquals(11.5, ((IPolygon) h.modify(p(1, 0.5, 0))).getArea(), 1e-12);
		// modify returns a new polygon, and the fixture keeps its area of 12.
		assertEquals(12, HOLED.getArea(), 1e-12);

		List<ICurve> boundary = new ArrayList<>();
		HOLED.getBoundary(boundary);
		assertEquals(8, boundary.size());
		// Segments come from the outer loop first (indices 0 to 3), then from the hole (4 to 7),
		// each following its loop's vertex order.
		assertEquals(new LineSeg(p(0, 4, 0), p(0, 0, 0)), boundary.get(3));
		assertEquals(new LineSeg(p(3, 1, 0), p(1, 1, 0)), boundary.get(7));
	}

	@Test
	void boxPicksSkipHoles() throws Exception {
		Picks inHole = new Picks(GeomType.FACE), overEdge = new Picks(GeomType.FACE);
		// The box lies wholly within the hole's footprint, so no face may be reported even though
		// the box is inside the outer bounds.
		HOLED.pickBox(null, inHole, box(1.5, 1.5, -1, 2.5, 2.5, 1), inHole);
		ep(2).pickBox(null, inHole, box(1.5, 1.5, -0.5, 2.5, 2.5, 0.5), inHole);
		assertEquals(List.of(), inHole.ixs);
		// This box straddles the hole's edge at x = 1 and also covers solid face, so it picks
		// index 0.
		HOLED.pickBox(null, overEdge, box(0.5, 1.5, -1, 1.5, 2.5, 1), overEdge);
		assertEquals(List.of(0), overEdge.ixs);
	}

	@Test
	void randomPointsLieOnThePolygon() {
		// The second generator takes extra arguments (false, 0.1). Its points must classify
		// strictly INSIDE under a 0.1 tolerance.
		Supplier<Point3d> all = HOLED.getPointGenerator(new Random(1)), inner = HOLED.getPointGenerator(new Random(2), false, 0.1);
		for (int m = 0; m < 300; m++) {
			// The default generator's points only need a positive classification, not strictly
			// INSIDE.
			assertTrue(HOLED.classify(all.get(), 1e-9).positive);
			assertEquals(INSIDE, HOLED.classify(inner.get(), 0.1));
		}
		Supplier<Point3d> onL = L.getPointGenerator(new Random(3));
		Point3d mean = new Point3d();
		// Over 4000 samples the mean must come within 0.05 of (19/14, 19/14). This holds when
		// samples spread evenly by area over both strips of the L.
		for (int m = 0; m < 4000; m++)
			mean.add(onL.get());
		mean.scale(1 / 4000.);
		assertTrue(mean.epsilonEquals(L.getCentroid(), 0.05));
	}

	@Test
	void triangulatesConcaveAndHoledPolygons() {
		List<Point3d[]> grid = new ArrayList<>();
		grid.add(new Point3d[] { p(0, 0, 0), p(10, 0, 0), p(10, 10, 0), p(0, 10, 0) });
		// For m from 4 to 12, m/3%3 and m%3 cover all nine pairs of 0, 1 and 2. So the holes are 2
		// by 2 squares at x, y ∈ {1, 4, 7}, wound opposite to the outer square, and the area is
		// 100 − 9·4 = 64.
		for (int m = 4; m < 13; m++) {
			double x = 1 + 3 * (m / 3 % 3), y = 1 + 3 * (m % 3);
			grid.add(new Point3d[] { p(x, y, 0), p(x, y + 2, 0), p(x + 2, y + 2, 0), p(x + 2, y, 0) });
		}
		IPolygon holes = PolyUtil.newPoly(grid.toArray(new Point3d[0][]));
		Matrix4d m = new Matrix4d(), y = new Matrix4d();
		// rotX(0.1) combined with rotY(0.07) tilts the grid out of every axis plane, so
		// triangulation is also tested off z = 0.
		m.rotX(0.1);
		y.rotY(0.07);
		m.mul(y);
		for (IPolygon pg : List.of(L, HOLED, holes, holes.transform(new TransformUtil.MatrixTransform(m).getInfo(), 0))) {
			double area = 0;
			for (IPrimitive tri : pg.triangulate(0).getPrimitives()) {
				area += ((IPolygon) tri).getArea();
				// Each triangle's normal must match the polygon's, so no triangle may come out
				// flipped.
				assertTrue(((IPolygon) tri).getNormal(true).epsilonEquals(pg.getNormal(true), 1e-9));
			}
			// The triangle areas must sum to the polygon's area: 7 for L, 12 for HOLED and 64 for
			// the grid in either pose.
			assertEquals(pg.getArea(), area, 1e-9);
		}
		// Asking for clockwise triangles from L gives normal (0, 0, −1), opposite to its
		// counter-clockwise vertex order.
		assertEquals(new Vector3d(0, 0, -1), ((IPolygon) L.triangulate(0, false).v1.getPrimitive(0)).getNormal(true));
		IFace cwOnly = new Polygon(new Point3d[][] { { p(0, 0, 0), p(4, 0, 0), p(4, 1, 0) } }) {
			@Override
			public melvotra.util.Pair<Mesh, Boolean> triangulate(double errorTol, boolean ccw) {
				return super.triangulate(errorTol, false); // a face may answer clockwise, and says so
			}
		};
		// The override forces clockwise triangles, yet the one-argument call is expected to give
		// +z. That matches the triangle's counter-clockwise vertices, so the returned flag is
		// taken into account.
		assertEquals(new Vector3d(0, 0, 1), ((IPolygon) cwOnly.triangulate(0).getPrimitive(0)).getNormal(true));
	}
}
