/*
 * Tests GeomGroup with two unit cubes, made as extruded squares at x 0 and 2, and a translated
 * node wrapping that group. Hits acts as both filter and collector: it accepts only the geometry
 * types in its ok set and appends what each hit reports, such as index, point and normal.
 * InfinitePlaneTest and LineSegmentTest reuse it. Face indices of later children are offset by the
 * faces of earlier ones, six per cube, as the pick and find results show.
 */
package melvotra.geometry.objs;

import static melvotra.geometry.objs.transform.TransformUtil.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import java.util.function.Supplier;

import javax.vecmath.*;

import org.junit.jupiter.api.Test;

import melvotra.geometry.*;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.scene3d.picking.*;
import melvotra.util.*;

class GeometryGroupTest {
	static ExtrudedPoly cube(double x) {
		Point3d[] p = { new Point3d(x, 0, 0), new Point3d(x + 1, 0, 0), new Point3d(x + 1, 1, 0), new Point3d(x, 1, 0) };
		// The square is extruded by 1 along z, so cube(x) spans [x,x+1]×[0,1]×[0,1].
		return new ExtrudedPoly(PolyUtil.newPoly(p, new int[1]), new Vector3d(0, 0, 1));
	}

	static final GeomGroup TWO = new GeomGroup(List.of(cube(0), cube(2)));

	// lets the types in ok through, collects the hits
	static class Hits implements IIsectFilter, IIsectCollector, IBoxCollector {
		Set<GeomType> ok = EnumSet.of(GeomType.FACE);
		List<Object> hits = new ArrayList<>();
		public boolean acceptPickObject(Object o) { return true; }
		public boolean acceptPickObjType(Class t) { return true; }
		public boolean acceptIntersection(IsectInfo i) { return true; }
		public boolean acceptGeomType(Object s, GeomType t) { return ok.contains(t); }
		public TaskProgress getProgress() { return new TaskProgress(); }
		public void addNonFace(Object o, Point3d p, GeomType t) { hits.addAll(List.of(t, p)); }
		public void addInfinite(Object o, Point3d p, GeomType t, IPrimitive f) {}
		public void addNonFace(Object o) { hits.add(o); }
		public void addFace(Object o, Point3d p, int ix, Supplier<IFace> f, Supplier<Vector3d> n) { hits.addAll(List.of(ix, p, n.get())); }
		public void addFace(Object o, int ix, Supplier<Pair<Point3d, Vector3d>> pn) { hits.add(ix); }
	}

	@Test
	void nodeRayPickOffsetsLaterChildren() {
		Hits f = new Hits();
		// The node shifts the group by 10 in x, so the ray at x=12.5 hits the second cube, now
		// spanning 12..13, at its top z=1 after 4 units, within the 4.5 limit. The index is 6+1:
		// the top cap's index 1 plus the first child's six faces. The normal is +z.
		GeomNodeUtil.newNode(translate(10, 0, 0), TWO).pickPoints(f, f, "s", new Point3d(12.5, .5, 5),
				new Vector3d(0, 0, -1), 4.5, new AABox(11.5, -1, -1, 14, 2, 2));
		assertEquals(List.of(6 + 1, new Point3d(12.5, .5, 1), new Vector3d(0, 0, 1)), f.hits);
	}

	@Test
	void boundsDofIdentityAndOptimize() {
		// The bounds span both cubes, up to (3,1,1).
		assertEquals(new Point3d(3, 1, 1), TWO.getBoundingBox(new AABox()).getMax());
		assertSame(IDOF.FREE, TWO.getDOF());
		assertSame(TWO, TWO.transform(IDENTITY_INFO, 0));
		var pool = new IPointOptimizer.Pool();
		// Optimizing a group of two equal cubes returns a new group. That new group comes back
		// unchanged from a second optimize with the same pool.
		GeomGroup g0 = new GeomGroup(List.of(cube(0), cube(0))), g = g0.optimize(pool);
		assertNotSame(g0, g);
		assertSame(g, g.optimize(pool));
	}

	@Test
	void onlyASingleManifoldChildIsManifold() {
		// A group is manifold only when it has a single manifold child. makeManifold then returns
		// that child itself as v1, and it returns null for the two-cube group.
		ExtrudedPoly c = cube(0);
		GeomGroup one = new GeomGroup(List.of(c));
		assertTrue(one.isManifold());
		assertSame(c, one.makeManifold().v1);
		assertFalse(TWO.isManifold() || TWO.canBeMadeManifold());
		assertNull(TWO.makeManifold());
	}

	@Test
	void findSkipsChildrenOutsideTheTestAndPickBoxOffsetsLaterOnes() throws Exception {
		int[] tests = { 0 };
		var found = new ArrayList<>();
		// The lambda counts its calls: 8 calls yield 6 primitives, all from the second cube, since
		// the box starting at x 1.5 covers only that one. getAll then adds all 12, for 18.
		TWO.find(bb -> {
			tests[0]++;
			return new AABox(1.5, -1, -1, 4, 2, 2).test(bb);
		}, (p, c) -> found.add(p));
		assertEquals(List.of(6, 8), List.of(found.size(), tests[0]));
		TWO.getAll((p, c) -> found.add(p));
		assertEquals(18, found.size());
		assertEquals(TWO.children, TWO.explode(new ArrayList<>()));
		Hits f = new Hits();
		// The slab 2.4 ≤ x ≤ 2.6 crosses the second cube's two caps and its walls at y=0 and y=1.
		// Their indices come back offset by the first child's six faces.
		TWO.pickBox("s", f, new ConvexHull(new Plane3d(1, 0, 0, -2.6), new Plane3d(-1, 0, 0, 2.4)), f);
		assertEquals(List.of(6, 7, 8, 10), f.hits);
	}

	@Test
	void singleChildHandlesMakeNewGroups() throws Exception {
		// Only a single-child group offers handles. Dragging the first handle moves the cube's
		// first corner, and end returns a new group holding the moved child while g keeps the
		// original.
		assertTrue(TWO.generateManipHandles().isEmpty());
		GeomGroup g = new GeomGroup(List.of(cube(0)));
		var h = g.generateManipHandles().iterator().next();
		h.begin(new Point3d(), null);
		h.modify(new Point3d(-1, 0, 0));
		assertEquals(new Point3d(-1, 0, 0), ((ExtrudedPoly) ((GeomGroup) h.end()).children.get(0)).poly.getPoint(0, 0));
		assertEquals(new Point3d(), ((ExtrudedPoly) g.children.get(0)).poly.getPoint(0, 0));
	}
}
