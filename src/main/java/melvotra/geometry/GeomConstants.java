package melvotra.geometry;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

/**
 * Shared geometric constants; callers must not modify them.
 */
public class GeomConstants {
  /** the identity transform */
  public static final Matrix4d IDENTITY4d = new Matrix4d(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1);

  /** the zero vector */
  public static final Vector3d VEC3D_ZERO = new Vector3d();
}
