/*
 * Tests ExtrudedPoly, a planar polygon swept along a vector, using a 4×4 square with a 2×2 square
 * hole in the z=0 plane. It covers bounds, manifold rules, primitive counts, transforms, point
 * pooling, exploding into cap and wall faces, ray and convex-hull picking, and drag handles. Picks
 * acts as both filter and collector and records the face index and point of each face hit. Other
 * test classes reuse HOLED, p and inSolid through static imports.
 */
package melvotra.geometry.objs;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import java.util.function.Supplier;

import javax.vecmath.*;

import org.junit.jupiter.api.Test;

import melvotra.geometry.*;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.objs.ManifoldSolid.PointClassify;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.geometry.search.*;
import melvotra.scene3d.picking.*;
import melvotra.util.Pair;
import melvotra.util.TaskProgress;

class ExtrudedPolygonTest {
	static Point3d p(double x, double y, double z) {
		return new Point3d(x, y, z);
	}

	/**
	 * The outer loop runs counter-clockwise seen from +z, and the hole loop runs clockwise.
	 */
	static final IPolygon HOLED = PolyUtil.newPoly(new Point3d[][] { { p(0, 0, 0), p(4, 0, 0), p(4, 4, 0), p(0, 4, 0) },
			{ p(1, 1, 0), p(1, 3, 0), p(3, 3, 0), p(3, 1, 0) } });

	/**
	 * ALL reports every box as intersecting, so the search test prunes no part.
	 */
	static final ITest<AABox> ALL = b -> Containment.INTERSECTS;

	static ExtrudedPoly ep(double ez) {
		return new ExtrudedPoly(HOLED, new Vector3d(0, 0, ez));
	}

	/** accepts the types; records face hits' primIx, -1 for others */
	static class Picks implements IIsectFilter, IIsectCollector, IBoxCollector {
		final GeomType type;
		final List<Integer> ixs = new ArrayList<>();
		final List<Point3d> points = new ArrayList<>();

		Picks(GeomType type) {
			this.type = type;
		}

		public boolean acceptPickObject(Object o) { return true; }
		public boolean acceptPickObjType(Class c) { return true; }
		public boolean acceptIntersection(IsectInfo i) { return true; }
		public boolean acceptGeomType(Object o, GeomType t) { return t == type; }
		public TaskProgress getProgress() { return new TaskProgress(); }
		public void addNonFace(Object o, Point3d p, GeomType t) { ixs.add(-1); }
		public void addFace(Object o, Point3d p, int ix, Supplier<IFace> f, Supplier<Vector3d> n) { ixs.add(ix); points.add(p); }
		public void addInfinite(Object o, Point3d p, GeomType t, IPrimitive prim) { }
		public void addNonFace(Object o) { ixs.add(-1); }
		public void addFace(Object o, int ix, Supplier<Pair<Point3d, Vector3d>> pn) { ixs.add(ix); }
	}

	@Test
	void extrudesBoundsCountsAndTransforms() {
		ExtrudedPoly ep = ep(2);
		AABox bb = ep.getBoundingBox(new AABox());
		assertEquals(p(0, 0, 0), bb.getMin());
		assertEquals(p(4, 4, 2), bb.getMax());
		assertTrue(ep.isManifold());
		// getNumPrims gives 10 for argument 7 and 0 for 6. The 10 matches two caps plus four outer
		// and four hole walls, the face count explode returns below.
		assertEquals(10, ep.getNumPrims(7));
		assertEquals(0, ep.getNumPrims(6));
		// Translating by (1,0,5) moves the max corner from (4,4,2) to (5,4,7).
		assertEquals(p(5, 4, 7), ep.transform(TransformUtil.translate(1, 0, 5).getInfo(), 0).getBoundingBox(new AABox()).getMax());
	}

	@Test
	void manifoldBoundsTransformAndOptimizeRules() {
		// A zero extrusion, or one lying in the polygon's plane (along x), does not make a
		// manifold solid. A negative extrusion extends the bounds below z=0.
		assertFalse(ep(0).isManifold());
		assertFalse(new ExtrudedPoly(HOLED, new Vector3d(1, 0, 0)).isManifold());
		assertEquals(p(0, 0, -2), ep(-2).getBoundingBox(new AABox()).getMin());
		ExtrudedPoly ep = ep(2);
		// The identity transform returns the same object. Rotating 90 degrees about x turns the
		// extrusion (0,0,2) into (0,-2,0), since rotX then maps z to -y.
		assertSame(ep, ep.transform(TransformUtil.IDENTITY_INFO, 0));
		Matrix4d rot = new Matrix4d();
		rot.rotX(Math.PI / 2);
		IGeom rotated = ep.transform(new TransformUtil.MatrixTransform(rot).getInfo(), 0);
		assertTrue(((ExtrudedPoly) rotated).extrusion.epsilonEquals(new Vector3d(0, -2, 0), 1e-12));
		IPointOptimizer pool = new IPointOptimizer.Pool();
		// ep already uses HOLED, so optimize returns it unchanged. The copy made from HOLED's
		// loops gets back, from the same pool, the very point instance HOLED holds.
		assertSame(ep, ep.optimize(pool));
		ExtrudedPoly copy = new ExtrudedPoly(PolyUtil.newPoly(PolyUtil.getLoops(HOLED, true)), ep.extrusion);
		assertSame(HOLED.getPoint(1, 2), copy.optimize(pool).poly.getPoint(1, 2));
	}

	@Test
	void explodedCapsAndWallsFaceOutward() {
		for (double ez : new double[] { 2, -2 }) {
			// Checks both signs of extrusion. A point just inside each face's first corner, toward
			// the centroid, is moved 0.1 along and then against the face normal. It must land
			// outside and then inside the solid, which holds only when every normal points
			// outward.
			List<IFace> faces = GeomUtil.explode(ep(ez), IFace.class);
			assertEquals(10, faces.size());
			for (IFace f : faces) {
				IPolygon face = (IPolygon) f;
				Point3d q = new Point3d(), out = new Point3d(), in = new Point3d();
				q.interpolate(face.getPoint(0, 0), face.getCentroid(), 0.1);
				out.scaleAdd(0.1, face.getNormal(true), q);
				in.scaleAdd(-0.1, face.getNormal(true), q);
				assertFalse(inSolid(out, ez));
				assertTrue(inSolid(in, ez));
			}
		}
	}

	/**
	 * q.z/ez strictly between 0 and 1 puts the point between the caps for either sign of ez. Its
	 * projection to z=0 must also be inside the holed square.
	 */
	static boolean inSolid(Point3d q, double ez) {
		return q.z / ez > 0 && q.z / ez < 1 && HOLED.classify(p(q.x, q.y, 0), 1e-9) == PointClassify.INSIDE;
	}

	@Test
	void picksRaysAndBoxesOnExplodedParts() throws Exception {
		ExtrudedPoly ep = ep(2);
		List<IFace> faces = GeomUtil.explode(ep, IFace.class);
		Picks down = new Picks(GeomType.FACE), none = new Picks(GeomType.FACE), across = new Picks(GeomType.FACE);
		// A ray straight down at (0.5,2) crosses both caps, which are reported as face indices 0
		// and 1. The box pick at the end shows that index 1 is the cap at z=2.
		ep.pickPoints(down, down, null, p(0.5, 2, 5), new Vector3d(0, 0, -1), 10, ALL);
		assertEquals(List.of(0, 1), down.ixs);
		// At (2,2) the ray falls through the hole, and the box around (2,2,1) also lies in the
		// hole, so neither pick records anything.
		ep.pickPoints(none, none, null, p(2, 2, 5), new Vector3d(0, 0, -1), 10, ALL);
		ep.pickBox(null, none, box(1.5, 1.5, 0.5, 2.5, 2.5, 1.5), none);
		assertEquals(List.of(), none.ixs);
		// A ray along x at y=2, z=1 crosses the outer walls at x=0 and 4 and the hole walls at x=1
		// and 3. Each hit point must lie on the plane of the face whose index was recorded with
		// it.
		ep.pickPoints(across, across, null, p(-1, 2, 1), new Vector3d(1, 0, 0), 10, ALL);
		assertArrayEquals(new double[] { 0, 1, 3, 4 }, across.points.stream().mapToDouble(q -> q.x).sorted().toArray(), 1e-9);
		for (int m = 0; m < 4; m++)
			assertEquals(0, ((IPolygon) faces.get(across.ixs.get(m))).getPlane(true).distance(across.points.get(m)), 1e-9);
		Picks cap = new Picks(GeomType.FACE);
		ep.pickBox(null, cap, box(0.2, 0.2, 1.5, 0.8, 0.8, 2.5), cap);
		// The box from z 1.5 to 2.5 over solid material cuts only the top cap, index 1.
		assertEquals(List.of(1), cap.ixs);
	}

	static ConvexHull box(double x0, double y0, double z0, double x1, double y1, double z1) {
		// Each plane a·x+b·y+c·z+d has its normal pointing out of the box. For example,
		// (1,0,0,-x1) is zero at x = x1 and positive beyond it.
		return new ConvexHull(new Plane3d(1, 0, 0, -x1), new Plane3d(-1, 0, 0, x0), new Plane3d(0, 1, 0, -y1),
				new Plane3d(0, -1, 0, y0), new Plane3d(0, 0, 1, -z1), new Plane3d(0, 0, -1, z0));
	}

	@Test
	void handlesDragCapVerticesAndCaps() throws Exception {
		ExtrudedPoly ep = ep(2);
		List<IHandle> hs = new ArrayList<>(ep.generateManipHandles());
		// Here 18 equals eight vertices on each cap plus the two caps. Index 8 is used for the
		// corner above (0,0,0), and 16 and 17 for the top and bottom caps.
		assertEquals(18, hs.size());
		IHandle topVert = hs.get(8);
		// The top-vertex handle is held to the plane z=2, shown by (7,-3,2) lying at distance 0.
		// Dragging it to (-1,0,2) moves the base corner to (-1,0,0) in a new object, leaves HOLED
		// untouched, and end returns that last result.
		assertEquals(0, ((PlanarConstraint) topVert.getConstraint(p(0, 0, 2))).plane.distance(p(7, -3, 2)), 1e-12);
		topVert.begin(p(0, 0, 2), null);
		ExtrudedPoly moved = (ExtrudedPoly) topVert.modify(p(-1, 0, 2));
		assertEquals(p(-1, 0, 0), moved.poly.getPoint(0, 0));
		assertEquals(p(0, 0, 0), HOLED.getPoint(0, 0));
		assertSame(moved, topVert.end());

		IHandle top = hs.get(16), bottom = hs.get(17);
		assertEquals(new Vector3d(0, 0, 1), ((LineConstraint) top.getConstraint(p(2, 0, 2))).dir);
		top.begin(p(2, 0, 2), null);
		// The top cap moves along +z, so dragging it from z 2 to 3 gives the extrusion (0,0,3).
		// Dragging the bottom cap from z 0 to -1 lowers the base while the top stays at 2, so the
		// bounds become z -1..2.
		assertEquals(new Vector3d(0, 0, 3), ((ExtrudedPoly) top.modify(p(2, 0, 3))).extrusion);
		bottom.begin(p(2, 0, 0), null);
		AABox bb = ((ExtrudedPoly) bottom.modify(p(2, 0, -1))).getBoundingBox(new AABox());
		assertEquals(p(0, 0, -1), bb.getMin());
		assertEquals(p(4, 4, 2), bb.getMax());
	}
}
