package melvotra.geometry.objs.transform;

import javax.vecmath.Matrix4d;

import melvotra.geometry.objs.IDOF;

/**
 * A transform with its matrix at hand.
 */
public class TransformInfo {
    public final ITransform xform;
    private final Matrix4d d_matrix;

    public TransformInfo(ITransform xform) {
        this.xform = xform;
        // Shares the transform's own matrix rather than taking a copy.
        d_matrix = xform.toMatrix(false);
    }

    /** the matrix, not to be changed */
    public Matrix4d getMatrix() {
        return d_matrix;
    }

    public boolean isIdentity() {
        return xform.isIdentity();
    }

    /** this transform applied after xform */
    public TransformInfo concatenate(ITransform xform) {
        // Goes through getInfo, so a transform that caches its info gives that same info back.
        return this.xform.concatenate(xform).getInfo();
    }

    /** whether geometry with the dof takes this transform */
    public boolean isAccepted(IDOF dof) {
        // The dof decides whether it accepts the transform; this class does not.
        return dof.accepts(this);
    }
}
