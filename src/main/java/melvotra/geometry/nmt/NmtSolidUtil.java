package melvotra.geometry.nmt;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import javax.measure.unit.SI;
import javax.measure.unit.Unit;

import melvotra.Intl;
import melvotra.geometry.AABox;
import melvotra.geometry.Inter3D;
import melvotra.geometry.LineSegRTreeTest;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.LineSeg;
import melvotra.units.ConstantUnitSrc;
import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.util.Global;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.Predicates;
import melvotra.util.theUtil;

/**
 *
 * algorithms that treat connected model faces as solids
 *
 */
public class NmtSolidUtil {

	/** check if a model face is inside a solid */
	public static boolean faceInSolid(Model solid, Model faceModel, Face face) {
		// A face for which no interior point can be found is reported as not inside the solid.
		Point3d testPoint = faceModel.findPointInFace(face);
		if (testPoint == null) {
			return false;
		}

		return solid.contains(testPoint);
	}

	/**
	 * Get an orientation for all faces in a solid.
	 * <p>
	 * A seed face of each shell is oriented by ray casting, and the orientation is then propagated to adjacent faces
	 * across shared edges.
	 * <p>
	 * @param model the model whose shell orientations to determine
	 * @return a predicate giving the positive/negative orientation of each face in the model, 'null' if the
	 *         orientation could not be determined
	 */
	public static Predicate<Face> getSolidFaceOrients(Model model) {
		// Faces are keyed by identity, so two faces that compare equal still get separate
		// orientations.
		Map<Face, Boolean> result = new IdentityHashMap<>();

		Collection<? extends Set<Face>> shells = NmtSolidUtil.getSolidShells(model);
		for (Set<Face> shell : shells) {
			// find the first face of the shell whose orientation can be determined
			Supplier<Pair<Face, Boolean>> getSeedOrient = () -> {
				for (Face seedFace : shell) {
					Boolean orient = isOrientedPositive(model, shell, seedFace);
					if (orient == null) {
						continue;
					}

					return new Pair<>(seedFace, orient);
				}

				return null;
			};

			Pair<Face, Boolean> seedOrient = getSeedOrient.get();

			// One shell with no usable seed makes the whole result null, not just that shell's
			// faces.
			if (seedOrient == null) {
				return null;
			}

			// we have an orientation seed for the shell
			Deque<Pair<Face, Boolean>> open = new ArrayDeque<>();
			open.addFirst(seedOrient);
			result.put(seedOrient.v1, seedOrient.v2);

			// Orient adjacent faces across shared edges.
			// If the shared edge is reversed between the two faces, the faces must have the same orientation.
			// Otherwise the faces must have opposite orientations.
			// Only faces adjacent by edge contacts are reached, not vertex contacts.
			while (!open.isEmpty()) {
				Pair<Face, Boolean> forient = open.removeFirst();
				Face face = forient.v1;
				boolean orient = forient.v2;
				for (FaceLoop loop : face.edgeLoops) {
					for (EdgeUse eu : loop.edges) {
						// Propagate orientation to other faces adjacent to edge. Each adjacent face must use the
						// edge exactly once.
						for (Face adjFace : eu.edge.faces) {
							// A face is oriented once, by whichever neighbour reaches it first;
							// later neighbours do not re-check it.
							if (adjFace == face || result.containsKey(adjFace)) {
								continue;
							}

							assert shell.contains(adjFace);
							List<EdgeUse> adjUses = adjFace.getUses(eu.edge);
							// A face that uses the shared edge zero or several times gives no
							// single edge direction to compare with, so the orientation is
							// undetermined.
							if (adjUses.size() != 1) {
								return null;
							}

							EdgeUse adjEu = adjUses.get(0);

							boolean adjOrient;
							// if edge uses have the same direction, faces must have opposite orientation
							if (eu.orient == adjEu.orient) {
								adjOrient = !orient;
							} else {
								// if edge uses have opposite directions, faces must have same orientation
								adjOrient = orient;
							}

							result.put(adjFace, adjOrient);
							open.addLast(new Pair<>(adjFace, adjOrient));
						}
					}
				}
			}
		}

		// Shells come from getConnectedFaces, which follows the same edge adjacency, so every face
		// should have been reached.
		assert result.size() == model.getFaces().size();
		assert result.keySet().containsAll(model.getFaces());
		// Faces are only valid arguments if they belong to this model; any other face maps to
		// null, and unboxing it throws NullPointerException.
		return result::get;
	}

	private static class RayCast {
		public final List<Face> isectedFaces;
		public final int nonShellCount;
		public final int shellCount;

		public RayCast(List<Face> faces, int nonShellCount, int shellCount) {
			this.isectedFaces = faces;
			this.nonShellCount = nonShellCount;
			this.shellCount = shellCount;
		}
	}

	/**
	 * cast a ray from a face
	 * @param model the model
	 * @param shell the faces that are part of the same connected shell as shellFace
	 * @param shellFace the face to cast the ray from
	 * @param allowedIsectFaces the faces that rays can intersect
	 * @param getIntersections true to get a list of face intersections
	 * @return intersection counts and optional isected faces, null if the ray was unable to be cast
	 */
	private static RayCast castRay(Model model,
			Set<Face> shell,
			Face shellFace,
			Predicate<Face> allowedIsectFaces,
			boolean getIntersections) {

		Point3d testPoint = model.findPointInFace(shellFace);
		if (testPoint == null) {
			return null;
		}

		Point3d rayp = testPoint;
		// The ray starts inside the face and runs along the face normal.
		Vector3d raydir = shellFace.plane.getNormal();

		// number of ray intersections with the closed surface, used to check topology of solid
		int nonShellCount = 0;
		int shellCount = 0;

		// get a box that is guaranteed to contain the ray test point
		AABox bounds = model.getBoundingBox();
		assert bounds.contains(rayp, 1e-06);
		double[] rayIsects = Inter3D.rayAABoxIsect(rayp, raydir, bounds.getMin(), bounds.getMax(), 1e-06);

		// should have 2 boundary intersects, because rayp is contained by the bounds box
		if (rayIsects == null) {
			return null;
		}

		// ray box exit point
		Point3d p2 = Util3D.linePoint(rayp, raydir, rayIsects[1]);

		// degenerate ray
		if (Model.compare(rayp, p2)) {
			return new RayCast(Collections.emptyList(), 0, 0);
		}

		// isect-test all faces along the ray segment within the box
		List<Face> faces = model.findFaces(new LineSegRTreeTest(rayp, p2));

		// The test segment reaches well past the box exit so hits near the boundary are not
		// clipped. For example, an exit at t=0.4 tests up to t=1, and an exit at t=3 tests up to
		// t=6.
		double p2t = Math.max(1, rayIsects[1] * 2);
		LineSeg testCurve = new LineSeg(rayp, Util3D.linePoint(rayp, raydir, p2t));

		List<Pair<Face, Double>> faceIsects;
		BiConsumer<Face, Double> addIsect;
		if (getIntersections) {
			faceIsects = new ArrayList<>();
			addIsect = (f, t) -> faceIsects.add(new Pair<>(f, t));
		} else {
			faceIsects = Collections.emptyList();
			addIsect = (f, t) -> {/* no-op */};
		}

		for (Face face : faces) {
			// The ray starts on its own face, so that face is never counted.
			if (face == shellFace || !allowedIsectFaces.test(face)) {
				continue;
			}

			// calculate the line-face isect
			// the same face may be hit multiple times
			// hitting an edge makes the ray unusable
			Pair<Double, Model.FaceClassify>[] isects = model.isect(testCurve,
					face, Predicates.alwaysTrue(), 1e-06);

			if (isects.length > 0) {
				for (Pair<Double, Model.FaceClassify> isect : isects) {
					// A hit on an edge would be counted for one face, both faces or neither, which
					// makes the parity meaningless. The whole ray is discarded instead.
					if (isect.v2 == Model.FaceClassify.ON_EDGE) {
						return null;
					}
					addIsect.accept(face, isect.v1);
				}
			} else {
				continue;
			}

			if (shell.contains(face)) {
				// A face crossed more than once adds each crossing to the count.
				shellCount += isects.length;
			} else {
				nonShellCount += isects.length;
			}
		}

		List<Face> finalFaceIsects = Collections.emptyList();
		if (getIntersections) {
			// v2 is the ray parameter, so the faces are ordered from nearest to farthest along the
			// ray.
			Collections.sort(faceIsects, (i1, i2) -> Double.compare(i1.v2, i2.v2));

			// prepare result collection
			finalFaceIsects = theUtil.map(faceIsects, i -> i.v1);
		}

		return new RayCast(finalFaceIsects, nonShellCount, shellCount);
	}

	/**
	 * Determine if a shell is oriented positive with respect to one of its faces.
	 *
	 * @param model the model
	 * @param shell the faces that form the shell
	 * @param shellFace the shell face
	 * @return true if positive, false if negative, null if undetermined
	 */
	private static Boolean isOrientedPositive(Model model, Set<Face> shell, Face shellFace) {
		RayCast rc = castRay(model, shell, shellFace, Predicates.alwaysTrue(), false);
		if (rc == null) {
			return null;
		}

		// An even number of crossings of other shells means the start point is outside them.
		boolean exterior = rc.nonShellCount % 2 == 0;
		boolean evenWithSelf = rc.shellCount % 2 == 0;
		// Positive means the face's own parity agrees with its enclosure. For example, shellCount
		// 2 and nonShellCount 0 gives true. shellCount 2 and nonShellCount 1 (nested in another
		// shell) gives false.
		return exterior == evenWithSelf;
	}

	/**
	 * get the solid shells in a model.
	 * <p>
	 * @param model the model to get shells from
	 * @return a list of shells, where each shell is a set of faces
	 */
	public static Collection<? extends Set<Face>> getSolidShells(Model model) {
		return NmtSolidUtil.getConnectedFaces(model);
	}

	/**
	 * Get a list of sets, each containing the adjacent connected faces
	 * <p>
	 * @return the connected shells
	 */
	public static List<? extends Set<Face>> getConnectedFaces(Model model) {
		List<Set<Face>> shells = new ArrayList<>();
		Set<Face> closed = new IdentityHashSet<>();
		for (Face seedFace : model.getFaces()) {
			// Faces are marked closed when queued, not when visited, so each face lands in exactly
			// one shell.
			if (!closed.add(seedFace)) {
				continue;
			}

			// Insertion order is kept so that seed-face iteration follows breadth-first order from
			// the first face.
			Set<Face> shell = new LinkedIdentityHashSet<>();
			Deque<Face> open = new ArrayDeque<>();
			open.addFirst(seedFace);
			while (!open.isEmpty()) {
				Face face = open.removeFirst();
				shell.add(face);
				for (FaceLoop loop : face.edgeLoops) {
					for (EdgeUse eu : loop.edges) {
						// Only shared edges connect faces. Faces touching at a single vertex end
						// up in separate shells.
						for (Face adjFace : eu.edge.faces) {
							if (adjFace == face || !closed.add(adjFace)) {
								continue;
							}

							open.addLast(adjFace);
						}
					}
				}
			}

			assert !shell.isEmpty();

			shells.add(shell);
		}

		return shells;
	}

	public static class ManifoldException extends Exception {
		private static final long serialVersionUID = 1L;

		public ManifoldException() {}

		public ManifoldException(String message) {
			super(message);
		}

		public ManifoldException(String message, Throwable cause) {
			super(message, cause);
		}

		public ManifoldException(Throwable cause) {
			super(cause);
		}
	}

	public static boolean isClosedManifold(Model model, boolean testCoincidentVerts) {
		try {
			// The units only affect the discarded error message.
			validateClosedManifold(model, testCoincidentVerts, SI.METER, new ConstantUnitSrc(SI.METER));
			return true;
		} catch (ManifoldException e) {
			return false;
		}
	}

	/**
	 * Validate that a model is a closed manifold - every edge is used by exactly two faces, and optionally no
	 * vertex touches a face while also being part of an edge.
	 *
	 * @param testCoincidentVerts true to reject face vertices that are also connected to edges
	 * @param srcLenUnit unit of model lengths
	 * @param dispLenUnit source of the unit used for locations in error messages
	 * @throws ManifoldException if validation failed
	 */
	public static void validateClosedManifold(Model model,
			boolean testCoincidentVerts,
			Unit srcLenUnit,
			IUnitSrc dispLenUnit) throws ManifoldException {

		// check for non-manifold edges - only 2 faces can use an edge.
		// an edge with 0 faces is invalid, but will not occur with this model structure.

		assert model.getEdges().stream().noneMatch(e -> e.faces.isEmpty());

		// check for invalid verts - a vert with no edges or faces is invalid, but will not occur with this model
		// structure.

		assert model.getVerts().stream().allMatch(v -> v.face != null || !v.edges.isEmpty());

		Function<Point3d, String> format = (p) -> {
			Unit ulen = dispLenUnit.getUnit();
			return String.format("(%s, %s, %s) %s",
					Global.format(UnitDouble.convert(p.x, srcLenUnit, ulen)),
					Global.format(UnitDouble.convert(p.y, srcLenUnit, ulen)),
					Global.format(UnitDouble.convert(p.z, srcLenUnit, ulen)),
					ulen);
		};

		for (Edge edge : model.getEdges()) {
			// A count of 1 means an open boundary; a count of 3 or more means a non-manifold edge.
			if (edge.faces.size() != 2) {
				String msg = String.format(
						Intl.intl("Edge must be connected to exactly 2 faces, but was connected to %1$d: %2$s -> %3$s."),
						edge.faces.size(),
						format.apply(edge.v1.loc),
						format.apply(edge.v2.loc));
				throw new ManifoldException(msg);
			}
		}
		// check that no vertex in a face loop is also connected to edges
		// an intersecting spike is invalid
		if (testCoincidentVerts) {
			for (Face face : model.getFaces()) {
				for (FaceLoop loop : face.edgeLoops) {
					// Only loops that are a lone vertex carrying edges are rejected.
					if (loop.vert == null || loop.vert.edges.isEmpty()) {
						continue;
					}

					// vert is part of a face boundary and part of an edge that touches another face. This is invalid.
					throw new ManifoldException(
							String.format(Intl.intl("Model contains a non-manifold spike touching another face" +
									" at %s."), format.apply(loop.vert.loc)));
				}
			}
		}
	}

	public static List<Solid> separateSolids(Model model) {
		if (model.getFaces().isEmpty()) {
			return Collections.emptyList();
		}

		List<? extends Set<Face>> shellFaces = NmtSolidUtil.getConnectedFaces(model);
		List<Shell> shells = new ArrayList<>(shellFaces.size());
		for (Set<Face> shell : shellFaces) {
			shells.add(new Shell(shell));
		}

		// A single shell cannot be nested, so no rays are needed.
		if (shells.size() == 1) {
			return Collections.singletonList(new Solid(Collections.singletonList(shells.get(0))));
		}

		Map<Shell, List<Shell>> shellChildrenMap = new LinkedIdentityHashMap<>();
		Map<Shell, Shell> parentMap = new IdentityHashMap<>();

		// Linear scan over the shells for each lookup.
		Function<Face, Shell> getShell = f -> shells.stream()
				.filter(shell -> shell.faces.contains(f))
				.findFirst()
				.orElse(null);

		// find each shell's immediate parent
		// trace a ray from a face of each shell, ignoring the shell's own faces
		// count the number of intersections with each other shell

		for (Shell shell : shells) {
			Supplier<Shell> getImmediateParent = () -> {
				for (Face seedFace : shell.faces) {
					// Ignoring the shell's own faces leaves only crossings of other shells on the
					// ray.
					RayCast rc = castRay(model, shell.faces, seedFace, f -> !shell.faces.contains(f), true);

					// If every face's ray fails, the shell gets no parent and becomes a root.
					if (rc == null) {
						continue; // try casting a ray from another face in the shell
					}

					Map<Shell, Integer> shellIsects = new LinkedIdentityHashMap<>();
					for (Face isect : rc.isectedFaces) {
						Shell isectShell = getShell.apply(isect);
						assert isectShell != shell;
						shellIsects.merge(isectShell, 1, Integer::sum);
					}

					// Shells are kept in the order of their first hit, so the first shell with an
					// odd count is the nearest one enclosing the start point.
					return shellIsects.entrySet().stream()
							.filter(e -> e.getValue() % 2 == 1)
							.findFirst().map(e -> e.getKey())
							.orElse(null);
				}

				return null;
			};

			// the immediate parent is the first shell intersected an odd number of times
			Shell parent = getImmediateParent.get();
			if (parent != null) {
				shellChildrenMap.computeIfAbsent(parent, p -> new ArrayList<>()).add(shell);
				parentMap.put(shell, parent);
			}
		}

		List<Solid> result = new ArrayList<>();
		Set<Shell> closed = new IdentityHashSet<>();
		// Roots are shells with no enclosing shell.
		Deque<Shell> open = new ArrayDeque<>(theUtil.filter(shells, t -> !parentMap.containsKey(t)));
		closed.addAll(open);
		while (!open.isEmpty()) {
			Shell shell = open.removeFirst();

			List<Shell> children = shellChildrenMap.getOrDefault(shell, Collections.emptyList());

			// Each root together with its direct children (voids) forms one solid.
			closed.addAll(children);

			List<Shell> solidShells = new ArrayList<>(1 + children.size());
			solidShells.add(shell);
			solidShells.addAll(children);

			result.add(new Solid(solidShells));

			for (Shell child : children) {
				// add grandchildren as new solid shell roots
				for (Shell grandChild : shellChildrenMap.getOrDefault(child, Collections.emptyList())) {
					if (closed.add(grandChild)) {
						open.addLast(grandChild);
					}
				}
			}
		}

		// Each shell belongs to exactly one solid.
		assert result.stream().flatMap(s -> s.shells.stream()).distinct().count() == shells.size();

		return result;
	}

	public static class Shell {
		public final Set<Face> faces;

		public Shell(Set<Face> faces) {
			this.faces = faces;
		}
	}

	public static class Solid {
		public final List<Shell> shells;

		public Solid(List<Shell> shells) {
			this.shells = shells;
		}
	}
}
