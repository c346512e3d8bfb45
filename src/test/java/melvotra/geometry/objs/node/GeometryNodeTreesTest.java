/*
 * Checks geometry node trees. The areas covered are building with newNode, flattening to world
 * coordinates, baking transforms, pruning, element and UV propagation, Java serialization, spatial
 * queries, picking and handle edits. Most tests build small trees of unit squares from sq, with
 * translations from t, and read results back through pt. A node's transform applies both to its
 * own geometry and to its children, so world positions are sums along the path. Orientation
 * elements flip under a mirroring transform. assertSame requires that an operation with nothing to
 * change returns the same node.
 */
package melvotra.geometry.objs.node;

import static java.util.Arrays.asList;
import static melvotra.geometry.objs.elem.Elements.*;
import static melvotra.geometry.objs.elem.Elements.Orient.*;
import static melvotra.geometry.objs.node.GeomNodeUtil.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.util.*;
import java.util.function.Supplier;

import javax.vecmath.*;

import org.junit.jupiter.api.Test;

import melvotra.geometry.*;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.objs.*;
import melvotra.geometry.objs.IBoxCollector;
import melvotra.geometry.objs.IIsectCollector;
import melvotra.geometry.objs.elem.*;
import melvotra.geometry.objs.elem.Elements.Orient;
import melvotra.geometry.objs.transform.*;
import melvotra.geometry.search.Containment;
import melvotra.scene3d.picking.*;
import melvotra.util.*;

class GeometryNodeTreesTest {
	/**
	 * Key under which the default UV set appears in flatUVIterator maps, and which
	 * flatUVIterator(String) accepts.
	 */
	static final String DEF = "teciuv0x193fa";

	/**
	 * Makes a unit square spanning x to x + 1 and y 0 to 1 at z = 0, wound counter-clockwise from
	 * +z.
	 */
	static IPolygon sq(double x) {
		return PolyUtil.newPoly(new Point3d[] { new Point3d(x, 0, 0), new Point3d(x + 1, 0, 0), new Point3d(x + 1, 1, 0), new Point3d(x, 1, 0) }, new int[] { 0 });
	}

	static ITransform t(double x, double z) {
		return TransformUtil.translate(x, 0, z);
	}

	/**
	 * Reads the first vertex of a polygon, or of a GeomGroup's first child. Any other geometry
	 * type fails the cast.
	 */
	static Point3d pt(IGeom g) {
		return ((IPolygon) (g instanceof GeomGroup ? ((GeomGroup) g).children.get(0) : g)).getPoint(0, 0);
	}

	/**
	 * Makes a property set whose orientation is uniformly CW, copied from NONE so that the shared
	 * NONE is left as it is.
	 */
	static IPropertySet cw() {
		IPropertySet e = copyOf(NONE);
		e.set(ORIENT, new ElementUniform<>(CW));
		return e;
	}

	@Test
	void flattensTreeToWorld() {
		// The root moves z by 5, and its second child adds 1 more, so that square lands at z 6.
		IGeomNode root = newNode(t(0, 5), asList(newNode(sq(0), cw()), newNode(t(0, 1), sq(2))));
		IGeomNode flat = root.flatten();
		assertTrue(flat.isLeaf() && flat.getLocalTransform().isIdentity());
		// The flattened leaf holds a group whose children are in world coordinates: (0, 0, 0)
		// moved by z 5, and (2, 0, 0) moved by 5 + 1.
		assertEquals(new Point3d(0, 0, 5), pt(flat.getLocalGeom()));
		assertEquals(new Point3d(2, 0, 6), pt(((GeomGroup) flat.getLocalGeom()).children.get(1)));
		// The first child's CW survives flattening, and the second child keeps the default CCW.
		assertEquals(List.of(CW, CCW), theUtil.toList(flat.getElements(ORIENT)::getPrimElement, 2));
		AABox bb = root.getBoundingBox(new AABox());
		// The box spans both squares in world space: x from 0 to 3 because sq(2) ends at 3, and z
		// from 5 to 6.
		assertEquals(List.of(new Point3d(0, 0, 5), new Point3d(3, 1, 6)), List.of(bb.getMin(), bb.getMax()));
	}

	@Test
	void transformBakesWhatAsks() {
		IGeomNode leaf = newNode(sq(0));
		assertSame(leaf, leaf.transform(TransformUtil.IDENTITY_INFO));
		// transform bakes the move into the geometry, while quickTransform keeps the original
		// geometry object.
		IGeomNode moved = leaf.transform(t(0, 2).getInfo()), quick = leaf.quickTransform(t(0, 2).getInfo());
		assertSame(leaf.getLocalGeom(), quick.getLocalGeom());
		// Both routes end with an identity transform and the square at z = 2. For this leaf,
		// bakeIfRecommended does the bake.
		for (IGeomNode n : List.of(moved, quick.bakeIfRecommended())) {
			assertTrue(n.getLocalTransform().isIdentity());
			assertEquals(new Point3d(0, 0, 2), pt(n.getLocalGeom()));
		}
		// On a node with children the translation stays in the node's own matrix (m03 is the x
		// translation) instead of being pushed into the children.
		assertEquals(1.0, newNode(asList(leaf)).transform(t(1, 0).getInfo()).getLocalTransform().toMatrix(false).m03);
	}

	@Test
	void flattenOptionsAndMirrors() {
		IGeomNode leaf = newNode(t(0, 1), sq(0));
		// A leaf flattened without its root transform has nothing to change and comes back as
		// itself.
		assertSame(leaf, leaf.flatten(IGeomNode.OPT_EXCLUDE_ROOT_XFORM));
		IGeomNode root = newNode(t(0, 5), asList(leaf, newNode(sq(2))));
		IGeomNode flat = root.flatten(IGeomNode.OPT_EXCLUDE_ROOT_XFORM);
		// The root transform object is kept, and the children are flattened relative to it, so the
		// leaf's square sits at z 1, not 6.
		assertSame(root.getLocalTransform(), flat.getLocalTransform());
		assertEquals(new Point3d(0, 0, 1), pt(flat.getLocalGeom()));
		// Negating x mirrors the geometry, which reverses the vertex winding.
		ITransform mir = new TransformUtil.MatrixTransform(new Matrix4d(-1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1));
		assertEquals(CW, newNode(mir, sq(0)).flatten().getElements(ORIENT).getPrimElement(0));
		flat = newNode(mir, asList(leaf, newNode(sq(2), cw()))).flatten();
		// Under the mirror both children swap: the default leaf becomes CW and the CW leaf becomes
		// CCW.
		assertEquals(List.of(CW, CCW), theUtil.toList(flat.getElements(ORIENT)::getPrimElement, 2));

		IGeomNode gnode = newNode(t(1, 0), new GeomGroup(asList(sq(0), sq(2)))).applyElements(ORIENT, (i, s) -> i == 0 ? new ElementUniform<>(CW) : s);
		root = newNode(t(0, 5), asList(gnode));
		// OPT_FLATTEN_GEOM_GROUPS splits the group, so entries 1 and 2 are its two squares, each
		// with its own accumulated transform ti.
		List<QuickFlatten> q = root.quickFlatten(IGeomNode.OPT_FLATTEN_GEOM_GROUPS);
		// sq(2)'s first vertex (2, 0, 0), plus x 1 from gnode and z 5 from the root, gives (3, 0,
		// 5).
		assertEquals(new Point3d(3, 0, 5), Util3D.xform(q.get(2).ti.getMatrix(), pt(q.get(2).geom)));
		assertEquals(List.of(CW, CCW), List.of(q.get(1).elements.get(ORIENT).getPrimElement(0), q.get(2).elements.get(ORIENT).getPrimElement(0)));
		q = root.quickFlatten(IGeomNode.OPT_FLATTEN_GEOM_GROUPS | IGeomNode.OPT_EXCLUDE_ELEMENTS);
		assertSame(NONE, q.get(1).elements);
		// Without the option the group stays whole as entry 1's geometry.
		assertSame(gnode.getLocalGeom(), root.quickFlatten().get(1).geom);
	}

	@Test
	void solidifyPruneModify() {
		// Empty geometry yields the shared EMPTY_NODE, even with a transform given.
		assertSame(EMPTY_NODE, newNode(t(1, 0), EmptyGeom.INSTANCE));
		assertTrue(newNode(t(1, 0), asList()).getChildren().isEmpty());
		ExtrudedPoly ep = new ExtrudedPoly(sq(0), new Vector3d(0, 0, 1));
		// solidify is expected to unwrap the group and the nested node and return the extruded
		// polygon object itself.
		IGeomNode solid = solidify(newNode(asList(newNode(new GeomGroup(asList(ep))))));
		assertSame(ep, solid.getChildren().iterator().next().getLocalGeom());
		IGeomNode leaf = newNode(sq(0)), inner = newNode(asList(EMPTY_NODE));
		// inner holds only EMPTY_NODE, so pruning drops it. The one remaining leaf is lifted to
		// the root with its z 3 translation baked in.
		IGeomNode pruned = newNode(t(0, 3), asList(leaf, inner)).prune();
		assertTrue(pruned.isLeaf() && pruned.getLocalTransform().isIdentity());
		assertEquals(new Point3d(0, 0, 3), pt(pruned.getLocalGeom()));
		IGeomNode two = newNode(asList(leaf, leaf));
		assertSame(two, two.prune());
		// The duplicate leaf is kept; only the empty branch goes.
		assertEquals(two.getChildren(), newNode(asList(leaf, inner, leaf)).prune().getChildren());
		assertSame(two, two.modify(g -> g, e -> e));
		// The replacer matches the leaf geometry by identity, and the first child then reads (9,
		// 0, 0).
		two = two.modify(g -> g == leaf.getLocalGeom() ? sq(9) : g, e -> e);
		assertEquals(new Point3d(9, 0, 0), pt(two.getChildren().iterator().next().getLocalGeom()));
	}

	@Test
	void propsAndUVSets() {
		IGeomNode tree = newNode(asList(newNode(sq(0)), newNode(new GeomGroup(asList(sq(1), sq(2))))));
		IElemSource<Point2d> uv = new ElementUniform<>(new Point2d(1, 1));
		// initUVElements gives each leaf the source under the default key. The iteration runs root
		// first, and the root's map stays empty.
		IGeomNode init = tree.initUVElements(uv);
		Iterator<Map<String, IElemSource<Point2d>>> it = init.flatUVIterator();
		assertEquals(List.of(Map.of(), Map.of(DEF, uv), Map.of(DEF, uv)), List.of(it.next(), it.next(), it.next()));
		// A second init has nothing to add and returns the same tree.
		assertSame(init, init.initUVElements(uv));
		// applyDefaultUVElements adds NO_UV under the default key next to the named set a.
		IGeomNode named = tree.applyUniformProp(UV, Map.of("a", uv)).applyDefaultUVElements(NO_UV);
		it = named.flatUVIterator();
		assertEquals(List.of(Map.of(), Map.of("a", uv, DEF, NO_UV)), List.of(it.next(), it.next()));
		// Within set a, index 2 falls on the group's second square, as prim 1 of the group's
		// source reads (0, 0).
		Iterator<IElemSource<Point2d>> a = named.applyUVElements("a", (i, s) -> i == 2 ? NO_UV : s).flatUVIterator("a");
		assertEquals(List.of(NO_UV, uv), List.of(a.next(), a.next()));
		assertEquals(new Point2d(), a.next().getPrimElement(1));
		// This form also receives the set name, so only the default set's index 1, the group's
		// first square, takes uv.
		a = named.applyUVElements((set, i, s) -> set.equals(DEF) && i == 1 ? uv : s).flatUVIterator(DEF);
		assertEquals(List.of(NO_UV, NO_UV, new Point2d(1, 1)), List.of(a.next(), a.next(), a.next().getPrimElement(0)));
	}

	@Test
	void serializesNodesWithElements() throws Exception {
		// Flattening gives one leaf with per-prim CW and CCW orientation, which then gets a named
		// UV set added.
		IGeomNode flat = newNode(asList(newNode(sq(0), cw()), newNode(sq(2)))).flatten();
		IPropertySet e = copyOf(flat.getLocalElements());
		e.set(UV, new ListMap<>(Map.of("a", new ElementUniform<>(new Point2d(1, 1)))));
		IGeomNode leaf = newNode(flat.getLocalGeom(), e), group = newNode(t(0, 4), asList(leaf, newNode(sq(5))));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			// The tree goes through a Java serialization round trip. The copy must match bounds,
			// prim count, orientations and the UV map.
			out.writeObject(group);
		}
		IGeomNode read = (IGeomNode) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		AABox bb = group.getBoundingBox(new AABox()), rbb = read.getBoundingBox(new AABox());
		// Three prims: two squares in the leaf plus sq(5).
		assertEquals(List.of(bb.getMin(), bb.getMax(), 3), List.of(rbb.getMin(), rbb.getMax(), read.getNumPrims(7)));
		IGeomNode rleaf = read.getChildren().iterator().next();
		assertEquals(List.of(CW, CCW), theUtil.toList(rleaf.getElements(ORIENT)::getPrimElement, 2));
		assertEquals(e.get(UV), rleaf.getLocalElements().get(UV));
	}

	@Test
	void findsAndIteratesThroughTransforms() {
		IGeomNode a = newNode(t(0, 1), sq(0)), b = newNode(sq(5)), g = newNode(asList(b));
		IGeomNode root = newNode(t(0, 2), asList(a, g));
		List<IPrimitive> found = new ArrayList<>();
		// The test sees bounds in world coordinates. a's square sits at z 2 + 1 = 3 and passes;
		// b's sits at z 2 and does not.
		root.find(bb -> bb.getMin().z > 2.5 ? Containment.INSIDE : Containment.OUTSIDE, (p, c) -> found.add(p));
		// getAll takes no test, so found ends up holding the single find hit, then a and b, all at
		// world z.
		root.getAll((p, c) -> found.add(p));
		assertEquals(List.of(3.0, 3.0, 2.0), found.stream().map(p -> pt(p).z).toList());
		Iterator<IGeomNode> it = root.flatIterator();
		// The iteration is depth-first with each parent before its children: root, a, g, then g's
		// child b.
		assertEquals(List.of(root, a, g, b, false), List.of(it.next(), it.next(), it.next(), it.next(), it.hasNext()));
		assertSame(IDOF.FREE, root.getDOF());
	}

	@Test
	void picksInWorldWithOrients() throws Exception {
		// The root carries its own CW square, plus a child square moved to x 5 to 6. Both end up
		// at z 2.
		IGeomNode root = newNode(t(0, 2), sq(0), cw(), asList(newNode(t(1, 0), sq(4))));
		List<Object> hits = new ArrayList<>();
		IIsectFilter faces = new IIsectFilter() {
			public boolean acceptPickObject(Object obj) { return true; }
			public boolean acceptPickObjType(Class type) { return true; }
			public boolean acceptIntersection(IsectInfo info) { return true; }
			public boolean acceptGeomType(Object source, GeomType type) { return type == GeomType.FACE; }
		};
		IIsectCollector rays = new IIsectCollector() {
			public TaskProgress getProgress() { return new TaskProgress(); }
			public void addNonFace(Object obj, Point3d p, GeomType type) { }
			public void addInfinite(Object obj, Point3d p, GeomType type, IPrimitive prim) { }
			public void addFace(Object obj, Point3d p, int primIx, Supplier<IFace> f, Supplier<Vector3d> n) {
				hits.addAll(List.of(primIx, p, n.get()));
			}
		};
		// Downward rays over each square: the CW root square faces down and the default child
		// faces up.
		for (double x : new double[] { 0.5, 5.5 })
			root.pickPoints(rays, faces, null, new Point3d(x, 0.5, 10), new Vector3d(0, 0, -1), 100, bb -> Containment.INTERSECTS);
		// The box pick uses the same face filter and must report the same indices, points and
		// normals as the rays.
		root.pickBox(null, faces, new ConvexHull(new Plane3d(1, 0, 0, -7)), new IBoxCollector() {
			public void addNonFace(Object obj) { }
			public void addFace(Object obj, int primIx, Supplier<Pair<Point3d, Vector3d>> pn) {
				hits.addAll(List.of(primIx, pn.get().v1, pn.get().v2));
			}
		});
		Point3d p0 = new Point3d(0.5, 0.5, 2), p1 = new Point3d(5.5, 0.5, 2);
		Vector3d up = new Vector3d(0, 0, 1), down = new Vector3d(0, 0, -1);
		// Prim indices count across the tree: 0 for the root's square and 1 for the child's.
		assertEquals(List.of(0, p0, down, 1, p1, up, 0, p0, down, 1, p1, up), hits);
	}

	@Test
	void handlesWorkInWorld() throws Exception {
		IGeomNode node = newNode(t(0, 5), sq(0));
		// The first handle is taken at the square's corner, which the node's z 5 translation puts
		// at (0, 0, 5).
		IHandle h = node.generateManipHandles().iterator().next();
		Point3d loc = new Point3d(0, 0, 5);
		PlanarConstraint c = (PlanarConstraint) h.getConstraint(loc);
		// The constraint plane is in world space, offset by the node's translation.
		assertEquals(-5, c.plane.w, 1e-12);
		h.begin(loc, c);
		// The drag to x = −1 in world space is stored in local coordinates as (−1, 0, 0), and the
		// node keeps its transform object.
		IGeomNode moved = (IGeomNode) h.modify(new Point3d(-1, 0, 5));
		assertEquals(new Point3d(-1, 0, 0), pt(moved.getLocalGeom()));
		assertSame(node.getLocalTransform(), moved.getLocalTransform());
		// end returns the node produced by the last modify.
		assertSame(moved, h.end());
	}
}
