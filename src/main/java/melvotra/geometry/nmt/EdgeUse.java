package melvotra.geometry.nmt;

import java.io.Serializable;

import melvotra.geometry.objs.Orient;

/**
 * A use of an edge by a face loop: POSITIVE when the loop runs along it from v1 to v2.
 */
public class EdgeUse implements Serializable {
	static final long serialVersionUID = 1L;

	public final Edge edge;
	/**
	 * NEGATIVE when the loop runs from v2 to v1. The edge is shared, so each use keeps its own
	 * face's direction.
	 */
	public final Orient orient;

	EdgeUse(Edge edge, Orient orient) {
		this.edge = edge;
		this.orient = orient;
	}
}
