package melvotra.scene3d.nativebuffered;

import java.util.function.Function;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Box3d;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;

/**
 * The coordinate mapping of a 3D view, set from a camera and the viewport's size in pixels; it renders nothing.
 * <p>
 * Coordinate systems, by number: 0 screen (x, y in pixels from the top left corner, z the depth from 0 at the near
 * plane to 1 at the far plane), 1 normalized device (-1 to 1 on each axis), 2 eye (the camera at the origin looking
 * down -z, y up), 3 world.
 */
public class View
{
  private final Camera d_camera;
  /** d_down[i] maps system i+1 to system i */
  private final Matrix4d[] d_down = new Matrix4d[3];
  
  /**
   * The aspect ratio is width over height, e.g. 800 by 600 gives 1.333.
   */
  public View(Camera camera, int width, int height)
  {
    d_camera = camera;
    // Maps normalized x from -1..1 to 0..width, y from -1..1 to height..0 (flipped, so screen y
    // grows downward) and z from -1..1 to 0..1. E.g. with width 800, x = 0 maps to 400.
    d_down[0] = new Matrix4d(width/2.0, 0, 0, width/2.0,  0, -height/2.0, 0, height/2.0,  0, 0, 0.5, 0.5,  0, 0, 0, 1);
    // The cast makes the division floating point; int division would give 1 for 800 by 600.
    d_down[1] = camera.getProjection((double) width/height);
    d_down[2] = camera.getViewMatrix();
  }
  
  public Camera getCamera()
  {
    return d_camera;
  }
  
  /**
   * @return the projective transform from coordinate system from to system to (numbered as in the class comment),
   * for use with {@link Util3D#xform(Matrix4d, Point3d, boolean)} with projective true
   */
  public Matrix4d getTransform(int from, int to)
  {
    // Going up uses the inverse of the way down. Matrix4d.invert throws on a singular matrix.
    if(from < to) {
      Matrix4d m = getTransform(to, from);
      m.invert();
      return m;
    }
    // When from equals to, the result is the identity.
    Matrix4d m = new Matrix4d();
    m.setIdentity();
    // Each step is multiplied on the left, so getTransform(3, 0) is d_down[0] * d_down[1] *
    // d_down[2], and world to eye is applied first.
    for(int i = from-1; i >= to; i--) {
      m.mul(d_down[i], m);
    }
    return m;
  }
  
  /** @return the world point of a screen point */
  public Point3d screenToWorld(Point3d screen)
  {
    // Screen z sets the depth: 0 gives the point on the near plane and 1 the point on the far
    // plane.
    return Util3D.xform(getTransform(0, 3), screen, true);
  }
  
  /** @return the part of the view between the near and far planes over the square of half-width tol around p */
  public Box3d toFrustum(Point2d p, double tol)
  {
    // E.g. p (100, 50) with tol 3 covers the screen square from (97, 47) to (103, 53).
    return toFrustum(new Point2d(p.x-tol, p.y-tol), new Point2d(p.x+tol, p.y+tol));
  }
  
  /** @return the part of the view between the near and far planes over the screen rectangle of the two corners */
  public Box3d toFrustum(Point2d corner1, Point2d corner2)
  {
    Point3d[] corners = new Point3d[8];
    for(int i = 0; i < 8; i++) {
      // Bit 0 of i picks the x corner, bit 1 the y corner and bit 2 near (z 0) or far (z 1). E.g.
      // i = 5 is corner2.x, corner1.y, far.
      corners[i] = screenToWorld(new Point3d((i & 1) == 0 ? corner1.x : corner2.x, (i & 2) == 0 ? corner1.y : corner2.y, (i & 4) == 0 ? 0 : 1));
    }
    return new Box3d(corners);
  }
  
  /** @return the view over the square of half-width tol around p, without near and far limits */
  public ConvexHull toInfiniteFrustum(Point2d p, double tol)
  {
    // Only the first four planes of the frustum's hull are kept, which leaves out the near and far
    // bounds.
    return new ConvexHull(toFrustum(p, tol).toConvexHull().getPlanes().subList(0, 4).toArray(new Plane3d[0]));
  }
  
  /**
   * Where a view looks from and how it projects: a perspective field of view or an orthographic height, and the
   * distances of the near and far planes from the eye.
   */
  public static class Camera
  {
    private final Point3d d_eye;
    private final Point3d d_target;
    private final Vector3d d_up;
    private final boolean d_perspective;
    /** vertical field of view in degrees (perspective) or view height (orthographic) */
    private final double d_size;
    private final double d_near;
    private final double d_far;
    
    private Camera(Point3d eye, Point3d target, Vector3d up, boolean perspective, double size, double near, double far)
    {
      // These are copies, so later changes to the caller's points and vector do not move the
      // camera.
      d_eye = new Point3d(eye);
      d_target = new Point3d(target);
      d_up = new Vector3d(up);
      d_perspective = perspective;
      d_size = size;
      d_near = near;
      d_far = far;
    }
    
    /** a perspective camera with a vertical field of view in degrees */
    public static Camera perspective(Point3d eye, Point3d target, Vector3d up, double fovDegrees, double near, double far)
    {
      return new Camera(eye, target, up, true, fovDegrees, near, far);
    }
    
    /** an orthographic camera showing height world units from the bottom to the top of the view */
    public static Camera orthographic(Point3d eye, Point3d target, Vector3d up, double height, double near, double far)
    {
      return new Camera(eye, target, up, false, height, near, far);
    }
    
    /**
     * @return the unit view direction at a world point: from the eye through it (perspective) or the camera's
     * direction (orthographic)
     */
    public Function<Point3d, Vector3d> getViewVectorFunction()
    {
      if(d_perspective) {
        return p -> Util3D.normalize(Util3D.vector(d_eye, p));
      }
      // Orthographic: the direction is computed once, and each call gets a copy, so changing one
      // result does not affect later ones.
      final Vector3d dir = Util3D.normalize(Util3D.vector(d_eye, d_target));
      return p -> new Vector3d(dir);
    }
    
    /** world to eye */
    private Matrix4d getViewMatrix()
    {
      // f is forward, s is right (f x up) and u is the true up (s x f). Up need not be
      // perpendicular to f, but it must not be parallel to it, or s has zero length.
      Vector3d f = Util3D.normalize(Util3D.vector(d_eye, d_target));
      Vector3d s = new Vector3d();
      s.cross(f, d_up);
      s.normalize();
      Vector3d u = new Vector3d();
      u.cross(s, f);
      Vector3d e = new Vector3d(d_eye);
      // Rows s, u and -f, with the eye moved to the origin, so the camera looks down -z in eye
      // space.
      return new Matrix4d(s.x, s.y, s.z, -s.dot(e),  u.x, u.y, u.z, -u.dot(e),  -f.x, -f.y, -f.z, f.dot(e),  0, 0, 0, 1);
    }
    
    /** eye to normalized device */
    private Matrix4d getProjection(double aspect)
    {
      double n = d_near, f = d_far;
      if(d_perspective) {
        // c is the cotangent of half the vertical field of view, e.g. 90 degrees gives c = 1.
        double c = 1/Math.tan(Math.toRadians(d_size)/2);
        // Eye z = -near maps to z -1 and eye z = -far maps to +1. The last row sets w to -z for
        // the perspective divide.
        return new Matrix4d(c/aspect, 0, 0, 0,  0, c, 0, 0,  0, 0, (f+n)/(n-f), 2*f*n/(n-f),  0, 0, -1, 0);
      }
      // Half height and half width of the view box, e.g. height 10 and aspect 2 give h 5 and w 10.
      double h = d_size/2, w = h*aspect;
      // Eye z = -near maps to -1 and eye z = -far maps to +1. There is no perspective divide,
      // since w stays 1.
      return new Matrix4d(1/w, 0, 0, 0,  0, 1/h, 0, 0,  0, 0, -2/(f-n), -(f+n)/(f-n),  0, 0, 0, 1);
    }
  }
}
