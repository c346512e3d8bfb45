package melvotra.geometry.nmt;

import java.io.Serializable;
import java.util.List;

/**
 * A boundary loop of a face: its edge uses in order, or a single vertex when the loop is a point in the face.
 */
public class FaceLoop implements Serializable {
	static final long serialVersionUID = 1L;

	public final List<EdgeUse> edges;
	/** the vertex of a single-vertex loop, else null */
	public final Vertex vert;

	/**
	 * A single-vertex loop has an empty edge list and a non-null vert; an edge loop has a null
	 * vert.
	 */
	FaceLoop(List<EdgeUse> edges, Vertex vert) {
		this.edges = edges;
		this.vert = vert;
	}
}
