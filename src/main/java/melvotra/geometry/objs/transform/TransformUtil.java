/*
 * Builds transforms backed by a 4x4 matrix: the shared identity, translations, and a general
 * MatrixTransform. A MatrixTransform copies the matrix it is given, returns its own matrix unless
 * a copy is asked for, and caches its TransformInfo on first request.
 */
package melvotra.geometry.objs.transform;

import java.awt.geom.NoninvertibleTransformException;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import melvotra.geometry.GeomConstants;

/**
 * The identity, translations, and transforms by matrix.
 */
public class TransformUtil {
    public static final ITransform IDENTITY = new MatrixTransform(GeomConstants.IDENTITY4d);
    public static final TransformInfo IDENTITY_INFO = IDENTITY.getInfo();

    public static ITransform translate(double x, double y, double z) {
        Matrix4d mat = new Matrix4d(GeomConstants.IDENTITY4d);
        mat.setTranslation(new Vector3d(x, y, z));
        return new MatrixTransform(mat);
    }

    /**
     * A transform by an affine matrix.
     */
    public static class MatrixTransform implements ITransform {
        private static final long serialVersionUID = 1L;

        private final Matrix4d d_matrix;
        /**
         * Transient, so the cache is not serialized; after deserialization it is null and getInfo
         * rebuilds it.
         */
        private transient TransformInfo t_info;

        public MatrixTransform(Matrix4d matrix) {
            d_matrix = new Matrix4d(matrix);
        }

        @Override
        public boolean isIdentity() {
            return d_matrix.equals(GeomConstants.IDENTITY4d);
        }

        @Override
        public TransformInfo getInfo() {
            if (t_info == null)
                t_info = new TransformInfo(this);
            return t_info;
        }

        @Override
        public ITransform invert() throws NoninvertibleTransformException {
            // A determinant this close to zero counts as singular and is reported with the checked
            // exception the interface declares, before any inversion is tried.
            if (Math.abs(d_matrix.determinant()) < 1e-12)
                throw new NoninvertibleTransformException("singular transform");
            Matrix4d inv = new Matrix4d(d_matrix);
            inv.invert();
            return new MatrixTransform(inv);
        }

        @Override
        public Matrix4d toMatrix(boolean copy) {
            return copy ? new Matrix4d(d_matrix) : d_matrix;
        }

        @Override
        public ITransform concatenate(ITransform xform) {
            // The identity shortcuts return an existing transform without building a new matrix.
            if (xform.isIdentity())
                return this;
            if (isIdentity())
                return xform;
            Matrix4d mat = new Matrix4d(d_matrix);
            // Multiplying this by xform's matrix applies xform to points first; for example, this
            // as translate(1,0,0) with xform as translate(0,2,0) gives a translation of (1,2,0).
            mat.mul(xform.toMatrix(false));
            return new MatrixTransform(mat);
        }
    }
}
