/*
 * Checks per-primitive element sources for the orientation element. There are two kinds: a uniform
 * source that gives one value everywhere, and sources from Elements.replaceElements that give each
 * primitive its own source. Values are followed through lookup by prim and vertex, iteration,
 * subsetting, transforming, concatenation and generate, which expands a source into an ElementMesh
 * for given geometry. The same U and UCW instances recur, and assertSame requires that an
 * operation which changes nothing returns its input instance.
 */
package melvotra.geometry.objs.elem;

import static melvotra.geometry.objs.elem.Elements.Orient.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

import melvotra.geometry.objs.*;
import melvotra.geometry.objs.elem.Elements.Orient;
import melvotra.geometry.objs.node.*;
import melvotra.util.theUtil;

class ElementSourcesTest {
	static final IElemSource<Orient> U = new ElementUniform<>(CCW), UCW = new ElementUniform<>(CW);
	static final List<IPolygon> TRIS = List.of(tri(0), tri(1), tri(2));

	static IPolygon tri(double z) {
		return PolyUtil.newPoly(new Point3d[] { new Point3d(0, 0, z), new Point3d(1, 0, z), new Point3d(0, 1, z) }, new int[] { 0 });
	}

	/**
	 * Builds two quads over the same four vertices, the second in reverse order. The byte argument
	 * decides whether generate accepts the mesh: type 3 is accepted and type 1 is not.
	 */
	static Mesh quads(int type) {
		Point3d[] v = { new Point3d(), new Point3d(1, 0, 0), new Point3d(1, 1, 0), new Point3d(0, 1, 0) };
		return new Mesh(v, new int[] { 0, 1, 2, 3, 3, 2, 1, 0 }, (byte) type);
	}

	static List<Orient> prims(IElemSource<Orient> src, int n) {
		return theUtil.toList(src::getPrimElement, n);
	}

	@Test
	void nodeElementsReplacedPerPrim() {
		// The replacer sees each prim index and its current source. Swapping only index 1 for UCW
		// leaves the other two at the default CCW.
		IGeomNode cw = GeomNodeUtil.newNode(new GeomGroup(TRIS)).applyElements(Elements.ORIENT, (i, src) -> i == 1 ? UCW : src);
		assertEquals(List.of(CCW, CW, CCW), prims(cw.getElements(Elements.ORIENT), 3));
		assertSame(cw, cw.applyElements(Elements.ORIENT, (i, src) -> src));
		// Replacing every prim with U, the default, collapses the node's local elements to the
		// shared NONE set.
		assertSame(Elements.NONE, cw.applyElements(Elements.ORIENT, (i, src) -> U).getLocalElements());
	}

	@Test
	void uniform() {
		// A uniform source answers CW at any prim, vertex or iterator position. Its prim iterator
		// and prim list yield UCW itself, even at index 1000.
		assertEquals(List.of(CW, CW, CW, UCW, UCW), List.of(UCW.getPrimElement(7), UCW.getPrimVertElement(3, 2),
				UCW.getPerPrimIterator(5).next(), UCW.getPrimIterator(9).next(), UCW.getPrimList().get(1000)));
		assertSame(UCW, UCW.subset(3, 2));
		assertSame(UCW, UCW.transform(Orient.class, e -> e));
		assertEquals(U, UCW.transform(Orient.class, e -> CCW));
		// Concatenating equal uniforms returns the existing U, while unequal uniforms give null.
		assertSame(U, U.postConcatenate(new ElementUniform<>(CCW)));
		assertNull(U.preConcatenate(UCW));

		// From a uniform source, generate stores one element with mapping ALL_SAME. vertsPerPrim
		// is 3 for the triangles and 4 for the quad mesh.
		ElementMesh<Orient> m = UCW.generate(Orient.class, TRIS, U, null, 3, false), q = UCW.generate(Orient.class, quads(3), U, null);
		assertEquals(List.of(ElementMesh.Mapping.ALL_SAME, List.of(CW), 3), List.of(m.mapping, List.of(m.elements), m.vertsPerPrim));
		assertEquals(List.of(m.mapping, List.of(CW), 4), List.of(q.mapping, List.of(q.elements), q.vertsPerPrim));
		// The four-argument form on three triangles reports size 9, three vertices times three
		// prims.
		assertEquals(9, UCW.generate(Orient.class, TRIS, U, null).size());
		assertNull(UCW.generate(Orient.class, quads(1), U, null));
	}

	@Test
	void perPrimSource() {
		// Builds a three-prim source whose prim 1 is UCW.
		IElemSource<Orient> src = Elements.replaceElements(3, U, U, (i, s) -> i == 1 ? UCW : s);
		assertSame(src, Elements.replaceElements(3, src, U, (i, s) -> s));
		assertEquals(List.of(3, CW), List.of(src.getNumPrims(), src.getPrimVertElement(1, 2)));
		// The per-prim iterator starts at prim 1 and runs to the end, so it covers only prims 1
		// and 2.
		Iterator<Orient> it = src.getPerPrimIterator(1);
		assertEquals(List.of(CW, CCW, false), List.of(it.next(), it.next(), it.hasNext()));
		// subset(2, 1) covers only prim 2, a single CCW, so it comes back as U. subset(1, 0) is
		// empty.
		assertSame(U, src.subset(2, 1));
		assertEquals(0, src.subset(1, 0).getNumPrims());
		assertSame(src, src.transform(Orient.class, e -> e));
		IElemSource<Orient> flip = src.transform(Orient.class, e -> e == CW ? CCW : CW);
		assertEquals(List.of(CW, CCW, CW), prims(flip, 3));
		// With the last argument true the mesh is PER_VERTEX: each triangle's orientation is
		// repeated for its three vertices.
		ElementMesh<Orient> m = src.generate(Orient.class, TRIS, U, null, 3, true);
		assertEquals(ElementMesh.Mapping.PER_VERTEX, m.mapping);
		assertEquals(List.of(CCW, CCW, CCW, CW, CW, CW, CCW, CCW, CCW), List.of(m.elements));
		// Mapping prims 0 and 1 onto the two quads gives four CCW values, then four CW.
		m = src.subset(0, 2).generate(Orient.class, quads(3), U, null);
		assertEquals(List.of(CCW, CCW, CCW, CCW, CW, CW, CW, CW), List.of(m.elements));
		// Growing to five prims keeps src's three, fills prims 3 and 4 from U, and then the
		// replacer turns prim 3 into CW.
		IElemSource<Orient> longer = Elements.replaceElements(5, src, U, (i, s) -> i == 3 ? UCW : s);
		assertEquals(List.of(CCW, CW, CCW, CW, CCW), prims(longer, 5));
		// Post-concatenation appends: src's 3 prims, then longer's 5, for 8 in all.
		// Pre-concatenation puts flip's prims first.
		assertEquals(List.of(CCW, CW, CCW, CCW, CW, CCW, CW, CCW), prims(src.postConcatenate(longer), 8));
		assertEquals(List.of(CW, CCW, CW, CCW), prims(src.preConcatenate(flip), 4));
		// Appending a uniform to a per-prim source gives null.
		assertNull(src.postConcatenate(U));
	}
}
