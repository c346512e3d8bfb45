package melvotra.geometry.nmt;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Inter3D;
import melvotra.geometry.LineSegRTreeTest;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.ManifoldSolid.PointClassify;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.Orient;
import melvotra.geometry.objs.PolyUtil;
import melvotra.geometry.search.ITest;
import melvotra.util.Pair;
import melvotra.util.Predicates;

/**
 * A non-manifold model: vertices, edges and planar faces. A face added to it shares vertices and edges with the
 * faces before it by location.
 */
public class Model implements Serializable {
	static final long serialVersionUID = 1L;

	/** the forms a model is written in */
	public enum Version {
		/** vertices have no face attributes */
		V000,
		V001;

		/** @return true if this version is older than the other */
		public boolean lt(Version other) {
			// Example: V000.lt(V001) is true.
			return compareTo(other) < 0;
		}
	}

	/** where a segment meets a face */
	public enum FaceClassify {
		/** inside the face */
		INSIDE,
		/** on the face's boundary, or along the face in its plane */
		ON_EDGE
	}

	/**
	 * Written first by writeObject; readTopology is handed the stream's version so older forms can
	 * still be read.
	 */
	private static final Version s_version = Version.V001;
	/**
	 * Locations closer than this count as one vertex; also the tolerance for distances to planes
	 * and faces.
	 */
	private static final double s_tol = 1e-06;

	// off-centre, irrational weights of a triangle's corners for a point in it, so that rays cast from the point
	// seldom run along the edges of other faces
	private static final double s_wa = Math.sqrt(2) - 1;
	private static final double s_wb = 1.0 / 3;
	/**
	 * About 0.253. All three weights are positive and sum to 1, so the point lies strictly inside
	 * the triangle.
	 */
	private static final double s_wc = 1 - s_wa - s_wb;

	// transient because writeObject writes them, and then their topology
	private transient List<Vertex> d_verts = new ArrayList<>();
	private transient List<Edge> d_edges = new ArrayList<>();
	private transient List<Face> d_faces = new ArrayList<>();

	/** @return true if the locations are the same within the model's tolerance */
	public static boolean compare(Point3d p1, Point3d p2) {
		// Squared distances save a square root: points 5e-7 apart match, points 2e-6 apart do not.
		return p1.distanceSquared(p2) <= s_tol * s_tol;
	}

	public List<Vertex> getVerts() {
		return Collections.unmodifiableList(d_verts);
	}

	public List<Edge> getEdges() {
		return Collections.unmodifiableList(d_edges);
	}

	public List<Face> getFaces() {
		return Collections.unmodifiableList(d_faces);
	}

	/**
	 * Adds a face. A loop of a single point is a vertex in the face.
	 *
	 * @param loops the outer loop, then holes, wound the other way
	 * @return the new face, its plane's normal following the outer loop's winding
	 */
	public Face addFace(Point3d[]... loops) {
		// The plane comes from the first loop only, through its first point, so loops must not be
		// empty and the outer loop must come first.
		Face face = new Face(new Plane3d(Util3D.polygonNormal(Arrays.asList(loops[0])), loops[0][0]));
		for (Point3d[] loop : loops) {
			if (loop.length == 1) {
				Vertex vert = getVert(loop[0]);
				vert.face = face;
				face.edgeLoops.add(new FaceLoop(Collections.emptyList(), vert));
				continue;
			}

			List<EdgeUse> uses = new ArrayList<>(loop.length);
			for (int m = 0; m < loop.length; m++) {
				// The modulo closes the loop from the last point back to the first. Reusing
				// vertices by location is what makes faces share edges.
				uses.add(useEdge(getVert(loop[m]), getVert(loop[(m + 1) % loop.length]), face));
			}
			face.edgeLoops.add(new FaceLoop(uses, null));
		}
		d_faces.add(face);
		return face;
	}

	/** @return the vertex at the location, a new one if there is none */
	private Vertex getVert(Point3d loc) {
		// A linear scan: each point of an added face costs time in the number of vertices, and the
		// first vertex within tolerance wins.
		for (Vertex vert : d_verts) {
			if (compare(vert.loc, loc)) {
				return vert;
			}
		}
		Vertex vert = new Vertex(new Point3d(loc));
		d_verts.add(vert);
		return vert;
	}

	/** @return the face's use of the edge from v1 to v2, the edge made if there is none */
	private EdgeUse useEdge(Vertex v1, Vertex v2, Face face) {
		Edge edge = null;
		// Only v1's edges need searching, since a new edge is added to both its vertices' lists.
		for (Edge e : v1.edges) {
			if ((e.v1 == v1 && e.v2 == v2) || (e.v1 == v2 && e.v2 == v1)) {
				edge = e;
				break;
			}
		}
		if (edge == null) {
			edge = new Edge(v1, v2);
			v1.addEdge(edge);
			v2.addEdge(edge);
			d_edges.add(edge);
		}
		// A face that uses an edge twice is listed on it once.
		if (!edge.faces.contains(face)) {
			edge.faces.add(face);
		}
		// An edge first made by another face may run against this loop, which makes this use
		// NEGATIVE.
		return new EdgeUse(edge, edge.v1 == v1 ? Orient.POSITIVE : Orient.NEGATIVE);
	}

	/** @return the face as a polygon; single-vertex loops as one-point loops if withPoints */
	private static IPolygon getPolygon(Face face, boolean withPoints) {
		List<Point3d[]> loops = new ArrayList<>(face.edgeLoops.size());
		for (FaceLoop loop : face.edgeLoops) {
			if (loop.vert != null) {
				if (withPoints) {
					loops.add(new Point3d[] { loop.vert.loc });
				}
				continue;
			}

			Point3d[] points = new Point3d[loop.edges.size()];
			for (int m = 0; m < points.length; m++) {
				EdgeUse eu = loop.edges.get(m);
				// The start vertex of each use in the loop's direction, so the points keep the
				// loop's winding.
				points[m] = (eu.orient == Orient.POSITIVE ? eu.edge.v1 : eu.edge.v2).loc;
			}
			loops.add(points);
		}
		return PolyUtil.newPoly(loops.toArray(new Point3d[0][]));
	}

	/** @return a point inside the face, not on its boundary; null if there is none */
	public Point3d findPointInFace(Face face) {
		IPolygon poly = getPolygon(face, true);
		// Only the edge loops are triangulated; the inside test below uses the polygon with its
		// single-vertex loops too.
		Mesh tris = getPolygon(face, false).triangulate(0);
		Point3d best = null;
		double bestArea = 0;
		for (int m = 0; m + 2 < tris.indices.length; m += 3) {
			Point3d a = tris.vertices[tris.indices[m]];
			Point3d b = tris.vertices[tris.indices[m + 1]];
			Point3d c = tris.vertices[tris.indices[m + 2]];
			Point3d p = new Point3d(s_wa * a.x + s_wb * b.x + s_wc * c.x,
					s_wa * a.y + s_wb * b.y + s_wc * c.y,
					s_wa * a.z + s_wb * b.z + s_wc * c.z);
			double area = Util3D.simplePolygonArea(Arrays.asList(a, b, c));
			// Prefers larger triangles; a point that does not classify as INSIDE is skipped
			// whatever its triangle's size.
			if (area > bestArea && poly.classify(p, s_tol) == PointClassify.INSIDE) {
				best = p;
				bestArea = area;
			}
		}
		// Null when no triangle gives an inside point, e.g. for a face of zero area.
		return best;
	}

	/**
	 * @return true if the point is in the solid the faces close, or on its boundary; a ray is cast and its crossings
	 *         counted, again in another direction while a ray grazes an edge
	 */
	public boolean contains(Point3d point) {
		AABox bounds = getBoundingBox();
		// Points outside the bounds are rejected before casting any ray.
		if (!bounds.contains(point, s_tol)) {
			return false;
		}

		// A fixed seed gives the same directions on every call, so results repeat from run to run.
		Random random = new Random(1);
		// At most 16 directions; if every one grazes an edge the point counts as outside.
		for (int m = 0; m < 16; m++) {
			Vector3d dir = Util3D.newRandomVector(random);
			double[] rayIsects = Inter3D.rayAABoxIsect(point, dir, bounds.getMin(), bounds.getMax(), s_tol);
			// The length is at least 1, so the ray never shrinks to a point.
			LineSeg ray = new LineSeg(point, Util3D.linePoint(point, dir, Math.max(1, rayIsects[1] * 2)));
			int crossings = 0;
			boolean grazed = false;
			for (Face face : findFaces(new LineSegRTreeTest(ray.p1, ray.p2))) {
				for (Pair<Double, FaceClassify> isect : isect(ray, face, Predicates.alwaysTrue(), s_tol)) {
					// A hit at the ray's start means the point lies on a face, and the boundary
					// counts as inside.
					if (isect.v1 * ray.length() <= s_tol) {
						return true;
					}
					// A hit on a face's boundary, or along a face in its plane, may be counted by
					// two faces or by none, so the parity of this ray cannot be used.
					grazed |= isect.v2 == FaceClassify.ON_EDGE;
					crossings++;
				}
			}
			if (!grazed) {
				// An odd number of crossings means inside.
				return crossings % 2 == 1;
			}
		}
		return false;
	}

	/** @return the bounds of the vertices */
	public AABox getBoundingBox() {
		AABox bounds = new AABox();
		for (Vertex vert : d_verts) {
			bounds.add(vert.loc);
		}
		return bounds;
	}

	/** @return the faces whose bounds the test finds positive */
	public List<Face> findFaces(ITest<AABox> test) {
		List<Face> faces = new ArrayList<>();
		for (Face face : d_faces) {
			// Tests the bounds of every face in turn; only faces that pass are intersected
			// exactly.
			if (test.test(face.getBounds()).positive) {
				faces.add(face);
			}
		}
		return faces;
	}

	/**
	 * @return where the segment meets the face, with what the filter accepts: t along the segment, and ON_EDGE where
	 *         it crosses the face's boundary or runs along the face in its plane
	 */
	@SuppressWarnings("unchecked")
	public Pair<Double, FaceClassify>[] isect(LineSeg segment, Face face, Predicate<FaceClassify> filter, double tol) {
		IPolygon poly = getPolygon(face, true);
		double d1 = face.plane.distance(segment.p1);
		double d2 = face.plane.distance(segment.p2);
		Double t = null;
		FaceClassify classify = FaceClassify.ON_EDGE;
		// Both ends lie in the face's plane, so the segment runs along it.
		if (Math.abs(d1) <= tol && Math.abs(d2) <= tol) {
			t = planarTouch(segment, poly, tol);
		} else if (!(d1 > tol && d2 > tol) && !(d1 < -tol && d2 < -tol)) {
			// Where the signed distance reaches zero: d1 = 2, d2 = -1 gives 2/3. d1 - d2 is never
			// 0 here, because equal distances would both lie within tol and take the branch above.
			// The clamp keeps an end within tolerance from pushing t out of [0, 1].
			double st = Math.max(0, Math.min(1, d1 / (d1 - d2)));
			PointClassify pc = poly.classify(segment.get(st), tol);
			// Inside or on the boundary.
			if (pc.positive) {
				t = st;
				classify = pc == PointClassify.INSIDE ? FaceClassify.INSIDE : FaceClassify.ON_EDGE;
			}
		}

		// At most one hit: none when the segment misses or the filter rejects the kind of hit.
		if (t == null || !filter.test(classify)) {
			return new Pair[0];
		}
		return new Pair[] { new Pair<>(t, classify) };
	}

	/** @return t of the first point where a segment in the polygon's plane touches it, null if it does not */
	private static Double planarTouch(LineSeg segment, IPolygon poly, double tol) {
		// A start on or in the polygon touches at t = 0.
		if (poly.classify(segment.p1, tol).positive) {
			return 0.0;
		}

		Vector3d dir = segment.getTangent(0, Orient.POSITIVE, false);
		double first = Double.POSITIVE_INFINITY;
		for (int m = 0; m < poly.getNumLoops(); m++) {
			int size = poly.getNumPoints(m);
			for (int n = 0; n < size; n++) {
				Point3d a = poly.getPoint(m, n);
				Point3d b = poly.getPoint(m, (n + 1) % size);
				// A polygon vertex lying on the segment.
				if (Inter3D.nearestPointOnLineSeg(segment.p1, segment.p2, a).distance(a) <= tol) {
					first = Math.min(first, segment.getT(a));
				}
				// A crossing counts only if it falls within both the segment and the edge, and the
				// two nearest points lie within tol. t[0] is on the same 0..1 scale that
				// segment.get uses.
				double[] t = Inter3D.lineLineProximityT(segment.p1, dir, a, Util3D.vector(a, b), 1e-12);
				if (t != null && t[0] >= 0 && t[0] <= 1 && t[1] >= 0 && t[1] <= 1
						&& segment.get(t[0]).distance(Util3D.linesegPoint(a, b, t[1])) <= tol) {
					first = Math.min(first, t[0]);
				}
			}
		}

		// When no boundary point is found within tolerance, an end on the polygon still counts as
		// a touch at t = 1.
		if (first == Double.POSITIVE_INFINITY && poly.classify(segment.p2, tol).positive) {
			first = 1;
		}
		return first != Double.POSITIVE_INFINITY ? first : null;
	}

	/** writes the version, the objects (vertices, edges, faces), then the topology of each */
	private void writeObject(ObjectOutputStream stream) throws IOException {
		// The version goes first so readObject learns the form before reading anything else.
		stream.writeObject(s_version);
		// Every object is written before any link. Each link is then a back-reference to an object
		// already in the stream, so writing never recurses through the whole model.
		stream.writeObject(d_verts);
		stream.writeObject(d_edges);
		stream.writeObject(d_faces);
		// getObjs gives vertices, edges, then faces; readObject reads the topology back in the
		// same order.
		for (AModelObj obj : getObjs()) {
			obj.writeTopology(stream);
		}
	}

	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		Version version = (Version)stream.readObject();
		// The transient lists stay null after default deserialization until they are assigned
		// here.
		d_verts = (List<Vertex>)stream.readObject();
		d_edges = (List<Edge>)stream.readObject();
		d_faces = (List<Face>)stream.readObject();
		for (AModelObj obj : getObjs()) {
			obj.readTopology(stream, version);
		}
	}

	/** @return the vertices, edges and faces */
	private List<AModelObj> getObjs() {
		List<AModelObj> objs = new ArrayList<>(d_verts.size() + d_edges.size() + d_faces.size());
		objs.addAll(d_verts);
		objs.addAll(d_edges);
		objs.addAll(d_faces);
		return objs;
	}
}
