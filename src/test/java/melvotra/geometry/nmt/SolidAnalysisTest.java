/*
 * Tests solid analysis over nmt Models built from quadrilateral cube faces. It covers grouping
 * faces into shells and solids, checking closed-manifold topology, finding which faces point the
 * right way, and testing whether a face lies inside a solid. The cube helper's winding flag builds
 * either an outward box or an inward-facing one that acts as a void. model() adds the face sets in
 * order, so face indices in the assertions run 6 per cube in argument order. Manifold failures are
 * reported as exceptions whose messages give locations converted from meters to millimeters. A
 * last test covers the identity-based set and map.
 */
package melvotra.geometry.nmt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.measure.unit.SI;
import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

import melvotra.geometry.nmt.NmtSolidUtil.ManifoldException;
import melvotra.geometry.nmt.NmtSolidUtil.Solid;
import melvotra.units.ConstantUnitSrc;
import melvotra.util.Global;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashMap;

class SolidAnalysisTest {
	// cube faces by corner (bit 0: x, 1: y, 2: z), wound outward; the top last
	private static final int[][] s_faces = { { 0, 2, 3, 1 }, { 0, 1, 5, 4 }, { 2, 6, 7, 3 }, { 0, 4, 6, 2 },
			{ 1, 3, 7, 5 }, { 4, 5, 7, 6 } };

	private static Point3d[][] cube(double x, double y, double z, double s, boolean out) {
		Point3d[][] faces = new Point3d[6][4];
		for (int f = 0; f < 6; f++) {
			for (int m = 0; m < 4; m++) {
				// Reading the corner list backwards when out is false reverses each face's
				// winding, which turns the box inward. The bits of each corner index choose the
				// offset by s along x, y and z. For example, corner 6 (binary 110) gives (x, y+s,
				// z+s).
				int c = s_faces[f][out ? m : 3 - m];
				faces[f][m] = new Point3d(x + (c & 1) * s, y + (c >> 1 & 1) * s, z + (c >> 2) * s);
			}
		}
		return faces;
	}

	private static Model model(Point3d[][]... faceSets) {
		Model model = new Model();
		for (Point3d[][] faces : faceSets) {
			for (Point3d[] face : faces) {
				model.addFace(face);
			}
		}
		return model;
	}

	private static String mm(double x, double y, double z) {
		// Formats a point in the millimeter form the exception messages use. For example, mm(1000,
		// 0, 1000) stands for the meter point (1, 0, 1).
		return "(" + Global.format(x) + ", " + Global.format(y) + ", " + Global.format(z) + ") mm";
	}

	@Test
	void cubeWithVoidIsOneSolidOfTwoShells() {
		Model model = model(cube(0, 0, 0, 3, true), cube(1, 1, 1, 1, false));
		// The 3-unit outer cube and the inward-wound unit cube inside it form two shells. Because
		// the inner one faces into the void, every face counts as correctly oriented. Both shells
		// belong to one solid, with the void's shell second; face 6 is the inner cube's first
		// face.
		assertEquals(2, NmtSolidUtil.getSolidShells(model).size());
		assertTrue(NmtSolidUtil.isClosedManifold(model, true));
		assertTrue(model.getFaces().stream().allMatch(NmtSolidUtil.getSolidFaceOrients(model)));

		List<Solid> solids = NmtSolidUtil.separateSolids(model);
		assertEquals(1, solids.size());
		assertEquals(2, solids.get(0).shells.size());
		assertTrue(solids.get(0).shells.get(1).faces.contains(model.getFaces().get(6)));

		Model faces = new Model();
		// These squares are the bottom faces of 0.6-unit cubes. The first, at z 0.5, lies in the
		// wall between the outer and inner cubes. The second, at z 1.5, lies within the void
		// spanning 1..2, which is not part of the solid.
		Face inWall = faces.addFace(cube(0.2, 0.2, 0.5, 0.6, true)[0]);
		Face inVoid = faces.addFace(cube(1.2, 1.2, 1.5, 0.6, true)[0]);
		assertTrue(NmtSolidUtil.faceInSolid(model, faces, inWall));
		assertFalse(NmtSolidUtil.faceInSolid(model, faces, inVoid));
	}

	@Test
	void orientsFollowEdgeUsesFromARayCastSeed() {
		Point3d[][] flippedTop = cube(0, 0, 0, 1, true);
		// Swapping in a reversed top face leaves the first cube with one misoriented face. The
		// fully inward second cube is a separate connected component. So faces 0-4 test true, and
		// face 5 and faces 6-11 test false.
		flippedTop[5] = cube(0, 0, 0, 1, false)[5];
		Model model = model(flippedTop, cube(2, 0, 0, 1, false));
		assertEquals(2, NmtSolidUtil.getConnectedFaces(model).size());
		Predicate<Face> orients = NmtSolidUtil.getSolidFaceOrients(model);
		for (int m = 0; m < 12; m++) {
			assertEquals(m < 5, orients.test(model.getFaces().get(m)), "face " + m);
		}

		// no point inside a zero-area face to cast a ray from
		Model flat = new Model();
		flat.addFace(new Point3d[] { new Point3d(0, 0, 0), new Point3d(1, 0, 0), new Point3d(2, 0, 0) });
		// The collinear points make a degenerate face, for which the call returns null instead of
		// a predicate.
		assertNull(NmtSolidUtil.getSolidFaceOrients(flat));
	}

	@Test
	void manifoldChecksRejectEdgesAndSpikesAtTheirLocation() {
		ConstantUnitSrc mmSrc = new ConstantUnitSrc(SI.MILLI(SI.METER));
		Point3d[][] cube = cube(0, 0, 0, 1, true);
		// Dropping the top face leaves its four edges with one face each. The message names the
		// edge from (1,0,1) to (0,0,1) in meters, shown in millimeters through mmSrc.
		Model open = model(Arrays.copyOf(cube, 5));
		assertFalse(NmtSolidUtil.isClosedManifold(open, false));
		ManifoldException e = assertThrows(ManifoldException.class,
				() -> NmtSolidUtil.validateClosedManifold(open, false, SI.METER, mmSrc));
		assertEquals("Edge must be connected to exactly 2 faces, but was connected to 1: " + mm(1000, 0, 1000) + " -> "
				+ mm(0, 0, 1000) + ".", e.getMessage());

		// Adding the bottom face a second time gives its edges three faces each, as reported for
		// the edge from the origin to (0,1,0).
		Model doubled = model(cube, new Point3d[][] { cube[0] });
		e = assertThrows(ManifoldException.class,
				() -> NmtSolidUtil.validateClosedManifold(doubled, false, SI.METER, mmSrc));
		assertTrue(e.getMessage().contains("connected to 3: " + mm(0, 0, 0) + " -> " + mm(0, 1000, 0)));

		// a tetrahedron standing on its apex, which is a vertex in the cube's top face
		Point3d apex = new Point3d(0.5, 0.5, 1), a = new Point3d(0, 0, 2), b = new Point3d(1, 0, 2), c = new Point3d(0.5, 1, 2);
		// The tetrahedron shares only its apex with the cube, and the cube's top face gets the
		// apex as a vertex lying inside it. Every edge still has two faces, so the plain check
		// passes. The check with true rejects the point contact at (0.5,0.5,1).
		Model spike = model(Arrays.copyOf(cube, 5), new Point3d[][] { { a, b, c }, { b, a, apex }, { c, b, apex }, { a, c, apex } });
		spike.addFace(cube[5], new Point3d[] { apex });
		assertTrue(NmtSolidUtil.isClosedManifold(spike, false));
		assertFalse(NmtSolidUtil.isClosedManifold(spike, true));
		e = assertThrows(ManifoldException.class,
				() -> NmtSolidUtil.validateClosedManifold(spike, true, SI.METER, mmSrc));
		assertEquals("Model contains a non-manifold spike touching another face at " + mm(500, 500, 1000) + ".",
				e.getMessage());
	}

	@Test
	void shellInsideAVoidStartsANewSolid() {
		// The model holds a 6-unit outer cube, a 4-unit void inside it, a 2-unit cube floating in
		// the void, and a separate unit cube at x 7 (faces 0, 6, 12 and 18 onward). firstFaces
		// lists one face per shell for each solid in order: the outer cube with its void, then the
		// separate cube, then the cube inside the void as a solid of its own.
		Model model = model(cube(0, 0, 0, 6, true), cube(1, 1, 1, 4, false), cube(2, 2, 2, 2, true),
				cube(7, 0, 0, 1, true));
		List<Solid> solids = NmtSolidUtil.separateSolids(model);
		int[][] firstFaces = { { 0, 6 }, { 18 }, { 12 } };
		assertEquals(firstFaces.length, solids.size());
		for (int m = 0; m < firstFaces.length; m++) {
			List<NmtSolidUtil.Shell> shells = solids.get(m).shells;
			assertEquals(firstFaces[m].length, shells.size());
			for (int n = 0; n < shells.size(); n++) {
				assertTrue(shells.get(n).faces.contains(model.getFaces().get(firstFaces[m][n])), "solid " + m);
			}
		}
	}

	@Test
	void identityCollectionsRemoveOnlyTheSameInstance() {
		// b equals a by content but is a different instance. Removing b from the identity set and
		// map finds nothing, so both keep one entry; only removing a itself succeeds.
		String a = "key", b = new String(a);
		Set<String> set = new IdentityHashSet<>();
		Map<String, Integer> map = new LinkedIdentityHashMap<>();
		set.add(a);
		map.put(a, 1);
		assertFalse(set.remove(b));
		assertNull(map.remove(b));
		assertEquals(List.of(1, 1), List.of(set.size(), map.size()));
		assertEquals(List.of(true, 1), List.of(set.remove(a), map.remove(a)));
	}
}
