package melvotra.geometry.nmt;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import melvotra.geometry.AABox;
import melvotra.geometry.Plane3d;

/**
 * A planar face bounded by loops: the outer loop first, then holes. The plane's normal follows the outer loop's
 * winding (right-hand rule).
 */
public class Face extends AModelObj {
	static final long serialVersionUID = 1L;

	public final Plane3d plane;

	// transient because it is serialized separately by writeTopology
	public transient List<FaceLoop> edgeLoops = new ArrayList<>(1);

	Face(Plane3d plane) {
		this.plane = plane;
	}

	/** @return the uses of the edge by the face's loops */
	public List<EdgeUse> getUses(Edge edge) {
		List<EdgeUse> uses = new ArrayList<>(1);
		for (FaceLoop loop : edgeLoops) {
			for (EdgeUse eu : loop.edges) {
				// Compares identity, since edges are shared objects. A loop that runs along an
				// edge twice gives two uses.
				if (eu.edge == edge) {
					uses.add(eu);
				}
			}
		}
		return uses;
	}

	@Override
	public AABox getBounds() {
		AABox bounds = new AABox();
		for (FaceLoop loop : edgeLoops) {
			// A single-vertex loop has no edges, so its point is added directly.
			if (loop.vert != null) {
				bounds.add(loop.vert.loc);
			}
			for (EdgeUse eu : loop.edges) {
				bounds.add(eu.edge.v1.loc).add(eu.edge.v2.loc);
			}
		}
		return bounds;
	}

	@Override
	public void writeTopology(ObjectOutputStream stream) throws IOException {
		stream.writeObject(edgeLoops);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void readTopology(ObjectInputStream stream, Model.Version version) throws IOException, ClassNotFoundException {
		edgeLoops = (List<FaceLoop>)stream.readObject();
	}
}
