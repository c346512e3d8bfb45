package melvotra.geometry.objs.transform;

import java.awt.geom.NoninvertibleTransformException;
import java.io.Serializable;

import javax.vecmath.Matrix4d;

/**
 * An affine transform of 3D space.
 */
public interface ITransform extends Serializable {
    public boolean isIdentity();

    /** the transform with its matrix */
    public TransformInfo getInfo();

    /**
     * Throws the AWT NoninvertibleTransformException when the transform has no inverse.
     */
    public ITransform invert() throws NoninvertibleTransformException;

    /** the matrix, a copy of it when copy, else one not to be changed */
    public Matrix4d toMatrix(boolean copy);

    /** this transform applied after xform */
    public ITransform concatenate(ITransform xform);

    /**
     * Something a transform is carried out with, handed through to the code that transforms attributes.
     */
    public interface ITransformer {
    }
}
