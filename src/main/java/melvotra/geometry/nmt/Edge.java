package melvotra.geometry.nmt;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import melvotra.geometry.AABox;

/**
 * An edge between two vertices, used by any number of faces.
 */
public class Edge extends AModelObj {
	static final long serialVersionUID = 1L;

	// these are transient because they are serialized separately by writeTopology
	public transient Vertex v1;
	public transient Vertex v2;
	/**
	 * Sized for the usual two faces; an edge of a non-manifold model may have more. Field
	 * initializers do not run on deserialization, so this is null until readTopology sets it.
	 */
	public transient List<Face> faces = new ArrayList<>(2);

	Edge(Vertex v1, Vertex v2) {
		this.v1 = v1;
		this.v2 = v2;
	}

	@Override
	public AABox getBounds() {
		return new AABox(v1.loc).add(v2.loc);
	}

	@Override
	public void writeTopology(ObjectOutputStream stream) throws IOException {
		// The order must match readTopology.
		stream.writeObject(v1);
		stream.writeObject(v2);
		stream.writeObject(faces);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void readTopology(ObjectInputStream stream, Model.Version version) throws IOException, ClassNotFoundException {
		v1 = (Vertex)stream.readObject();
		v2 = (Vertex)stream.readObject();
		faces = (List<Face>)stream.readObject();
	}
}
