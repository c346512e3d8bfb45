/*
 * Tests Vertex topology in a small Model of two triangles that share the edge from (0,0,0) to
 * (4,0,0); the first triangle also holds an inner vertex at (1,1,0). A Vertex keeps its edges, the
 * face it lies inside, and per-face attributes in an insertion-ordered map that becomes the shared
 * empty map once emptied. The tests cover Java serialization of the whole model, reading topology
 * from an older stream version, adjacency, cloning without topology, and mapping attributes
 * through an interpolator.
 */
package melvotra.geometry.nmt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

import melvotra.geometry.objs.transform.ITransform;

class TopologyVertexTest {
	private final Model d_model = new Model();
	private final Face d_f1;
	private final Face d_f2;

	/**
	 * JUnit 5 creates a new instance for each test method by default, so every test gets a fresh
	 * model built here.
	 */
	TopologyVertexTest() {
		Point3d o = new Point3d(0, 0, 0), x = new Point3d(4, 0, 0);
		// a triangle with a vertex in it, and a triangle on its first edge
		d_f1 = d_model.addFace(new Point3d[] { o, x, new Point3d(0, 4, 0) }, new Point3d[] { new Point3d(1, 1, 0) });
		d_f2 = d_model.addFace(new Point3d[] { x, o, new Point3d(0, 0, 4) });
	}

	private Vertex vert(int ix) {
		return d_model.getVerts().get(ix);
	}

	@Test
	void topologyAndFaceAttribsComeBackWithTheModel() throws Exception {
		// Only f2's attribute is set before writing, so after reading, the corner must return it
		// for f2 and null for f1. The read model's faces, edges and vertices are looked up by the
		// same indices as the original's.
		vert(0).setFaceAttrib(d_f2, "uv");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(d_model);
		}
		Model read = (Model)new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

		List<Edge> edges = read.getEdges();
		Face f1 = read.getFaces().get(0), f2 = read.getFaces().get(1);
		Vertex corner = read.getVerts().get(0), inner = read.getVerts().get(3);
		assertEquals(new Point3d(0, 0, 0), corner.loc);
		// The origin corner touches edges 0, 2 and 3. Edge 0 is the shared edge: its first vertex
		// is the corner, and its face list holds f1 then f2. The inner vertex is recorded as lying
		// in f1 and as the vertex of f1's second edge loop.
		assertEquals(List.of(edges.get(0), edges.get(2), edges.get(3)), corner.edges);
		assertEquals("uv", corner.getFaceAttrib(f2));
		assertNull(corner.getFaceAttrib(f1));
		assertSame(f1, inner.face);
		assertSame(inner, f1.edgeLoops.get(1).vert);
		assertTrue(inner.isAdjacent(f1) && !inner.isAdjacent(f2) && corner.isAdjacent(f2));
		assertSame(corner, edges.get(0).v1);
		assertEquals(List.of(f1, f2), edges.get(0).faces);
	}

	@Test
	void oldStreamsCarryNoFaceAttribs() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(vert(0).edges);
			out.writeObject(d_f1);
			out.writeObject("next");
		}
		// The stale attribute set beforehand is gone after the read, leaving faceAttribs empty.
		Vertex v = new Vertex(new Point3d());
		v.setFaceAttrib(d_f1, "stale");
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		v.readTopology(in, Model.Version.V000);
		assertEquals(3, v.edges.size());
		assertTrue(v.face != null && v.faceAttribs.isEmpty());
		assertEquals("next", in.readObject());
	}

	@Test
	void faceAttribsKeepTheirOrderAndEmptyOut() {
		Vertex v = vert(0);
		// Setting f2 again replaces its value without moving it, so the key order stays f2, f1.
		// Removing the last attribute leaves faceAttribs as the very instance
		// Collections.emptyMap(), and removing from it again returns null.
		v.setFaceAttrib(d_f2, "a");
		v.setFaceAttrib(d_f1, "b");
		v.setFaceAttrib(d_f2, "c");
		assertEquals(List.of(d_f2, d_f1), new ArrayList<>(v.faceAttribs.keySet()));
		assertEquals("c", v.removeFaceAttrib(d_f2));
		assertNull(v.removeFaceAttrib(d_f2));
		assertEquals("b", v.removeFaceAttrib(d_f1));
		assertSame(Collections.emptyMap(), v.faceAttribs);
		assertNull(v.removeFaceAttrib(d_f1));

		v.setFaceAttrib(d_f1, "d");
		v.clearFaceAttribs();
		assertNull(v.getFaceAttrib(d_f1));
	}

	@Test
	void adjacencyEdgesAndCloneWithoutTopology() {
		assertTrue(vert(2).isAdjacent(d_f1));
		assertFalse(vert(2).isAdjacent(d_f2));

		Vertex loose = new Vertex(new Point3d(9, 9, 9));
		// A fresh vertex has no edges and is adjacent to no face. Adding the same edge twice keeps
		// one entry, and through that edge the vertex becomes adjacent to its faces, such as f2.
		assertFalse(loose.isConnected() || loose.isAdjacent(d_f1));
		Edge edge = d_model.getEdges().get(0);
		loose.addEdge(edge);
		loose.addEdge(edge);
		assertEquals(List.of(edge), loose.edges);
		assertTrue(loose.isConnected() && loose.isAdjacent(d_f2));
		// The inner vertex, held by f1 as a single-vertex loop, also counts as connected.
		assertTrue(vert(3).isConnected());

		Vertex inner = vert(3);
		inner.setFaceAttrib(d_f1, "a");
		// clone carries over only the location: the copy has no edges, face or attributes, while
		// the original keeps its face and attribute.
		Vertex copy = inner.clone();
		assertTrue(copy.edges.isEmpty() && copy.face == null && copy.faceAttribs.isEmpty());
		assertEquals(inner.loc, copy.loc);
		assertSame(d_f1, inner.face);
		assertEquals("a", inner.getFaceAttrib(d_f1));
	}

	@Test
	void transformAttribsGoesThroughTheInterpolator() {
		// The anonymous transformer overrides nothing and is only passed along. The interpolator
		// records each second argument it receives and appends a prime to the attribute.
		ITransform.ITransformer xform = new ITransform.ITransformer() {
		};
		List<Object> seen = new ArrayList<>();
		IAttribInterpolator interp = (attrib, x) -> {
			seen.add(x);
			return attrib + "'";
		};
		Vertex v = vert(1);
		// With no attributes, the interpolator is never called.
		v.transformAttribs(interp, xform);
		assertTrue(seen.isEmpty() && v.faceAttribs.isEmpty());

		v.setFaceAttrib(d_f1, "a");
		v.setFaceAttrib(d_f2, "b");
		Map<Face, Object> before = v.faceAttribs;
		// With two attributes, the interpolator runs once per attribute in f1, f2 order. The
		// results land in a new map, since the map captured before still holds the old "a".
		v.transformAttribs(interp, xform);
		assertEquals(List.of(xform, xform), seen);
		assertEquals(List.of(d_f1, d_f2), new ArrayList<>(v.faceAttribs.keySet()));
		assertEquals(List.of("a'", "b'"), new ArrayList<>(v.faceAttribs.values()));
		assertEquals("a", before.get(d_f1));
	}
}
