/*
 * Holds a point location along with its links into the model: the edges it belongs to, an optional
 * face it lies on, and per-face attribute values. The links and attributes are transient, so only
 * the location is part of default serialization. writeTopology and readTopology carry the links
 * and attributes, in the same fixed order. The attribute map stays the shared immutable empty map
 * until the first attribute is set, and goes back to it once emptied.
 */
package melvotra.geometry.nmt;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.util.ListMap;

/**
 * A vertex is a location, and can be attached to edges and/or a face.
 */
public class Vertex extends AModelObj {
	static final long serialVersionUID = 1L;

	public Point3d loc;

	// these are transient because they are serialized separately by writeTopology
	public transient Map<Face, Object> faceAttribs = Collections.emptyMap();
	public transient List<Edge> edges = new ArrayList<>(2);
	public transient Face face = null;

	public Vertex(Point3d loc) {
		this.loc = loc;
	}

	@Override
	public AABox getBounds() {
		return new AABox(loc);
	}

	@Override
	public String toString() {
		return String.format("[Vertex] %s", loc.toString());
	}

	@Override
	public Vertex clone() {
		Vertex clone = (Vertex)super.clone();

		// topology and face attributes are not copied
		clone.edges = new ArrayList<>(edges.size());
		clone.face = null;
		clone.faceAttribs = Collections.emptyMap();

		return clone;
	}

	/**
	 * True if the vertex lies on f directly or any of its edges is used by f; otherwise false.
	 */
	public boolean isAdjacent(Face f) {
		if (this.face == f) {
			return true;
		}

		for (Edge e : this.edges) {
			if (e.faces.contains(f)) {
				return true;
			}
		}

		return false;
	}

	public void setFaceAttrib(Face face, Object attrib) {
		// The shared empty map rejects put, so a real ListMap is created only when the first
		// attribute arrives.
		if (faceAttribs.isEmpty() ) {
			faceAttribs = new ListMap<>();
		}
		faceAttribs.put(face, attrib);
	}

	public Object removeFaceAttrib(Face face) {
		if (!faceAttribs.isEmpty()) {
			Object oldAttrib = faceAttribs.remove(face);

			// Returning to the shared empty map lets setFaceAttrib's isEmpty test detect that it
			// must allocate again.
			if (faceAttribs.isEmpty()) {
				faceAttribs = Collections.emptyMap();
			}

			return oldAttrib;
		}

		return null;
	}

	public Object getFaceAttrib(Face face) {
		return faceAttribs.get(face);
	}

	public void clearFaceAttribs() {
		faceAttribs = Collections.emptyMap();
	}

	public void transformAttribs(IAttribInterpolator interp, ITransform.ITransformer xform) {
		if (faceAttribs.isEmpty()) {
			return;
		}

		// Each value is mapped through the interpolator into a fresh map, which then replaces the
		// old one in a single assignment.
		ListMap<Face, Object> newAttribs = new ListMap<>();

		for (Map.Entry<Face, Object> entry : faceAttribs.entrySet()) {
			newAttribs.put(entry.getKey(), interp.transform(entry.getValue(), xform));
		}

		faceAttribs = newAttribs;
	}

	public boolean isConnected() {
		return face != null || !edges.isEmpty();
	}

	public void addEdge(Edge edge) {
		// Keeps the list free of duplicates, so adding the same edge twice leaves one entry.
		if (!edges.contains(edge)) {
			edges.add(edge);
		}
	}

	@Override
	public void writeTopology(ObjectOutputStream stream) throws IOException {
		// This write order must match the read order in readTopology.
		stream.writeObject(edges);
		stream.writeObject(face);
		stream.writeObject(faceAttribs);
	}

	@Override
	public void readTopology(ObjectInputStream stream, Model.Version version) throws IOException, ClassNotFoundException {
		edges = (List<Edge>)stream.readObject();
		face = (Face)stream.readObject();

		// Streams older than V001 hold no attribute object to read, so the vertex starts with
		// none.
		if (version.lt(Model.Version.V001)) {
			// scrap faceAttribs
			faceAttribs = Collections.emptyMap();
		} else {
			faceAttribs = (Map<Face, Object>)stream.readObject();
		}
	}
}
