/*
 * Lists the kinds of geometry a pick or snap hit can come from, each flagging whether it derives
 * from a vertex, an edge, a face, or a pair such as FACE_EDGE.
 */
package melvotra.scene3d.picking;

public enum GeomType {
    VERTEX( true, false, false),
    EDGE( false, true, false),
    EDGE_VERTEX(true, true, false),
    FACE(false, false, true),
    FACE_VERTEX( true, false, true),
    FACE_EDGE( false, true, true),
    FACE_CENTROID( false, false, true);
    
    public final boolean fromVertex, fromEdge, fromFace;

    private GeomType(boolean fromVertex, boolean fromEdge, boolean fromFace) {
        this.fromVertex = fromVertex;
        this.fromEdge = fromEdge;
        this.fromFace = fromFace;
    }
}
