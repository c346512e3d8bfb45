package melvotra.scene3d.picking;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Box3d;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Inter3D;
import melvotra.geometry.LineSegRTreeTest;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Ray3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.nativebuffered.View;
import melvotra.util.CancelledException;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.Predicates;
import melvotra.util.TaskProgress;
import melvotra.util.theTimer;
import melvotra.util.theUtil;

/**
 * This class encapsulates the procss for picking points in the scene.
 * <p>
 * Attempts to e.g. project, intersection visible geometry intersection, find vertex under cursor eventually need
 * to find intersections between an infinite ray into the frustum and the geometry. Needs to return intersections in
 * correct order (based on occlusion), filtering out intersections with geometry that is occluded.
 * Downstream users shoudl just receive
 * an array of intersection points.
 * <p>
 * Goals:
 * <li> common code in one place.
 * <li> occlusion tests with arbitrarily rendered geometry, Faces that lie in the same plane where one face is visible and other is not.
 */

public class GeomPicker
{
  /**
   * With PROFILE false, the timer is null and both hooks do nothing.
   */
  private static final boolean PROFILE = false;
  private final IPickRoot d_geometry;
  private final View d_view;
  private boolean d_occlusionFilterEnabled;
  
  private final theTimer d_timer = PROFILE ? new theTimer() : null;
  private final Runnable profileStart = PROFILE ? () -> d_timer.reset() : () -> {};
  private final Runnable profileEnd = PROFILE ? () -> {
    double telapsed = d_timer.curr();
    System.out.printf("pick time = %.1f ms%n", telapsed*1000);
  } : () -> {};

  public static final IIsectFilter ACCEPT_ALL = new DefaultFilter();
  
  public GeomPicker(IPickRoot geometry, View view)
  {
    d_geometry = geometry;
    d_view = view;
    // Occlusion filtering is on by default.
    d_occlusionFilterEnabled = true;
  }
  
  /**
   * Occlusion filters should only be removed for debugging purposes.
   */
  public void setOcclusionFilteringEnabled(boolean enabled)
  {
    d_occlusionFilterEnabled = enabled;
  }
  
  public boolean isOcclusionFilteringEnabled()
  {
    return d_occlusionFilterEnabled;
  }
  
  public IPickRoot getGeomSource()
  {
    return d_geometry;
  }
  
  /**
   * Find list of projected geometry intersections close to the cursor position in the 
   * view.
   * Results sorted by proximity to mouse location.
   * returns empty result if none found.
   */
  public Collection<IsectInfo> pick(final TaskProgress progress, final Mode searchMode, final Point2d viewScr, final double screenTol)
  {
    // Defaults to accepting all hits, and guides do not occlude.
    return pick(progress, searchMode, viewScr, screenTol, ACCEPT_ALL, false);
  }
  
  /**
   * Passes a null source, which makes VisibilityFilter skip its wireframe check. Returns true only
   * if the given type is accepted and every other GeomType is rejected.
   */
  private static boolean acceptsOnly(final IIsectFilter filter, final GeomType type)
  {
    if(!filter.acceptGeomType(null, type)) return false;
    for(GeomType gtype : GeomType.values()) {
      if(gtype == type) continue;
      if(filter.acceptGeomType(null, gtype)) return false;
    }
    return true;
  }
  
  /**
   * Find list of geometry intersections close to the cursor position in the view.<br>
   * Results sorted by proximity to mouse pick location and occlusion relationship.<br>
   * returns empty result if none found.
   * <ul>
   * <li>If screenTol <= 0, only hits on the pick ray are returned.
   * <li>If screenTol>0, then returned hits can come from neighbouring faces.
   * </ul>
   * @param progress Cancellable task progress
   * @param searchMode Operational mode
   * @param viewScr mouse (view screen coordinate) position of origin of screen tolerance box
   * @param screenTol plus/minus tolerance from viewScr in view plane.
   * @param filter only accept hits passing the static test methods in the filter. Filter also can define tests on runtime-variable parameters, e.g. dragElems
   * @param occludeGuides whether guide objects occlude other guides/geometry
   * @return the sorted, unoccluded intersections
   */
  public Collection<IsectInfo> pick(final TaskProgress progress, final Mode searchMode, final Point2d viewScr, double screenTol, final IIsectFilter filter, boolean occludeGuides)
  {
    profileStart.run();
    // When the filter accepts faces and nothing else, the tolerance is dropped and only faces hit
    // by the exact ray are returned, not faces beside it.
    if(screenTol > 0 && acceptsOnly(filter, GeomType.FACE)) {
      screenTol = 0;
    }
    final Ray3d ray = getPickRay(viewScr);
    
    final List<IsectInfo> allIsects = new ArrayList<>();
    /* Session allows the geometry to pre-select pick configurations, validate/transform configurations and perform filtering. */
    final IPickSession session = d_geometry.beginPicking();
    /* Try each different coordinate system in the session */
    for(IPickConfig pickConfig : session.getPickConfigs()) {
      
      // Each config has its own clipping region. A ray that misses it skips the config.
      Ray3d clipRay = trim(ray, pickConfig.getClippingRegion());
      
      if(clipRay != null) {
        ITest<AABox> test;
        IRayProxDetector proxDet;
        if(screenTol > 0) {
          /*TODO: Subtlety: volumes may intersect while boundaries do not. The intersect should be done in the frustum that
           * has been aligned to the picking coordinate system. Currently don't know how to do that efficiently, just do 
           * intersection in world space. 
           */
          final Box3d frustum = d_view.toFrustum(viewScr, screenTol);
          // The tolerance frustum is clipped to the config region. The same hull drives both the
          // tree test and the proximity check, so they agree on what is inside.
          final ConvexHull ch = intersect(frustum, pickConfig.getClippingRegion());
          test = new CHTest(ch);
          proxDet = new RayTolProxDetector(d_view, ray.origin, viewScr, screenTol, ch);
          
        } else {
          test = new LineSegRTreeTest(clipRay.p1(), clipRay.p2());
          proxDet = new RayProxDetector(ray.origin, clipRay);
        }
        
        // Wraps the caller's filter per config so visibility and wireframe state come from that
        // config.
        final IIsectFilter cfilter = new VisibilityFilter(filter, session, pickConfig);
        final RaySearchResult result = new RaySearchResult(progress, d_view, session, searchMode, cfilter, clipRay, test, proxDet, pickConfig);
        session.find(pickConfig, test, result);
        allIsects.addAll(result.getIsects());
      }
    }
    /* Order isects by selection/snap priority, view occlusion, proximity to mouse position in view */
    final IsectSorter sorter = new IsectSorter(searchMode, session);
    // Sorting happens before occlusion filtering, so the cheaper sort sees every hit and the
    // expensive occlusion search runs only on what is sorted.
    Collections.sort(allIsects, sorter);

    final Collection<IsectInfo> isects;
    if(!d_occlusionFilterEnabled) {
      isects = allIsects;
    } else {
      /* Filter out occluded points */
      final OcclusionFilter occlFilter = new OcclusionFilter(session, progress, ray, occludeGuides);
      // The predicate is wrapped in a cache and OcclusionFilter keeps its own state, so it must
      // give the same answer for the same input.
      isects = theUtil.filter(allIsects, Predicates.cache(occlFilter));
    }
    
    /* If an empty array returned, easier to check on calling side than null. */
    if(isects.isEmpty()) return Collections.EMPTY_LIST;
    
    profileEnd.run();
    return isects;
  }
  
  /**
   * Trims ray to the extents of Convex Hull.
   * @return New ray, with same direction as given ray, whose ends lie on the convex hull,
   * or null if the ray does not intersect the hull.
   */
  private static Ray3d trim(Ray3d line, ConvexHull ch)
  {
    if(ch.acceptsAll()) return line;
    if(ch.acceptsNone()) return null;
    
    final Vector3d lineDir = line.dir;
    // The range starts inverted (min at MAX_VALUE, max at -MAX_VALUE) so the first accepted t sets
    // both ends. If nothing is accepted it stays inverted and the ray is rejected below.
    final double[] tRange = {Double.MAX_VALUE, -Double.MAX_VALUE};
    DoubleConsumer addT = (t) -> {
      if(t < tRange[0]) tRange[0] = t;
      if(t > tRange[1]) tRange[1] = t;
    };
    BooleanSupplier isDone = () -> tRange[0] <= 0 && tRange[1] >= 1;
    
    if(ch.contains(line.p1(), 1e-9)) addT.accept(0d);
    // Values in tRange are distances along the ray, so the far end is added as line.length rather
    // than 1.
    if(ch.contains(line.p2(), 1e-9)) addT.accept(line.length);
    
    for(Plane3d plane : ch.getPlanes()) {
      if(isDone.getAsBoolean()) break;
      final double dist = Inter3D.linePlaneIntersectionT(line.origin, lineDir, plane, 1e-9);
      // Only plane crossings that lie within the segment [0, length], within 1e-9, are considered.
      if(Double.isNaN(dist) || !theUtil.ge0(dist, 1e-9) || !theUtil.le(dist, line.length, 1e-9)) continue;
      // A crossing counts only if the point is on the hull itself, since the other planes may cut
      // that part of the plane away.
      if(ch.contains(line.evaluate(dist), 1e-9)) {
        addT.accept(dist);
      }
    }
    if(tRange[0] > tRange[1]) return null;
    // For example, a ray of length 10 whose inside part spans t = 2..7 becomes a ray starting at t
    // = 2 with length 5, in the same direction.
    return new Ray3d(line.get(tRange[0]), line.dir, tRange[1] - tRange[0]);
  }
  
  private static ConvexHull intersect(final Box3d box, final ConvexHull ch)
  {
    return box.toConvexHull().intersect(ch, true);
  }
  
  /***
   * Finds objects at locations intersecting the view/screen coordinate space rectangle (convex) defined by the inputs
   */
  public Collection<Object> pickBox(final Point2d viewScr1, final Point2d viewScr2)
  {
    return pickBox(viewScr1, viewScr2, ACCEPT_ALL);
  }
  
  /**
   * {@link #pickBox(Point2d, Point2d)}
   * @param filter restricts which objects and geometry types are picked.
   */
  public Collection<Object> pickBox(final Point2d viewScr1, final Point2d viewScr2, final IIsectFilter filter)
  {
    final Box3d frustum = d_view.toFrustum(viewScr1, viewScr2);
    final IPickSession session = d_geometry.beginPicking();
    final IPickConfig[] configs = session.getPickConfigs();
    // With several configs the same object can be found more than once, so an identity set removes
    // duplicates and keeps insertion order. One config needs only a list.
    final Collection<Object> allObjs = (configs.length == 1 ? new ArrayList<>() : new LinkedIdentityHashSet<>());
    for(IPickConfig config : configs) {
      final IIsectFilter cfilter = new VisibilityFilter(filter, session, config);
      final ConvexHull ch = intersect(frustum, config.getClippingRegion());
      final BoxSearchResult result = new BoxSearchResult(d_view, cfilter, ch, session);
      session.find(config, new CHTest(ch), result);
      allObjs.addAll(result.d_objs);
    }
    return allObjs;
  }
  
  
  /** Returns a ray through the mouse position, starting at zero screen depth
   *  and ending at screen depth one.
   */
  private Ray3d getPickRay(final Point2d viewScr)
  {
    // Screen depth 0 and 1 give the two ends of the pick ray, so the ray spans the full view depth
    // at the cursor.
    Point3d rayBegin = d_view.screenToWorld(new Point3d(viewScr.x, viewScr.y, 0));
    Point3d rayEnd = d_view.screenToWorld(new Point3d(viewScr.x,viewScr.y,1));
    return new Ray3d(rayBegin, rayEnd);
  }
  
  /** 
   * @return square of distance between point/face intersection and p., or NaN
   */
  public double findOccluderDistSq(Point3d p)
  {
    final IsectInfo occluder = findOccluder(new TaskProgress(), p);
    if(occluder == null) return Double.NaN;
    return occluder.isectPoint.distanceSquared(p);
  }
  
  
  @SuppressWarnings("serial")
  public IsectInfo findOccluder(TaskProgress progress, Point3d p)
  {
    return findOccluder(progress, p, false);
  }
  
  /**
   * Try to find IsectInfo intersecting ray from p to the plane perpendicular to the view vector at p's location in WC.
   * Uses findOccluder(ray)
   * @param findClosest if true, find closest occluding face, otherwise just return first occluding face found.
   * @return null if point not occluded by anything, otherwise the IsectInfo above.
   */
  public IsectInfo findOccluder(TaskProgress progress, Point3d p, boolean findClosest)
  {
    /* ray from point in direction of view vector */
    Matrix4d wsXform = d_view.getTransform(3, 0);
    Matrix4d swXform = d_view.getTransform(0, 3);
    
    // Projects p to screen space and sets depth to zero, so the ray runs from the zero-depth point
    // at p's screen position back to p.
    Point3d screen = Util3D.xform(wsXform, p, true);
    screen.z = 0;
    Point3d nearP = Util3D.xform(swXform, screen, true);
    Ray3d ray = new Ray3d(nearP, p);
    
    return findOccluder(progress, ray, findClosest);
  }
  
  /** Try to find IsectInfo intersecting ray
   * @return first IsectInfo if any found in ray, otherwise null. */
  @SuppressWarnings("serial")
  protected IsectInfo findOccluder(TaskProgress progress, Ray3d ray, boolean findClosest)
  {
    final IPickSession session = d_geometry.beginPicking();
    Point3d p = ray.p2();
    // The same filter is shared across all configs, so with findClosest the recorded occluder is
    // the best one over every config.
    final OccludedPointIsectFilter occlfilter = new OccludedPointIsectFilter(session, p, findClosest);
    try {
      IPickConfig[] configs = session.getPickConfigs();
      for(IPickConfig config : configs) {
        Ray3d trimRay = trim(ray, config.getClippingRegion());
        if(trimRay == null) continue;
        final LineSegRTreeTest test = new LineSegRTreeTest(trimRay.p1(), trimRay.p2());
        final RayProxDetector proxDet = new RayProxDetector(ray.origin, trimRay);
        
        final IIsectFilter filter = new VisibilityFilter(occlfilter, session, config);
        final RaySearchResult result = new RaySearchResult(progress, d_view, session, Mode.SNAP, filter, trimRay, proxDet, config);
        session.find(config, test, result);
      }
    } catch(HaltException e) {
      /* easy way to exit the search. */
    }
    return occlfilter.occluder;
  }
  
  /**
   * Always returns NaN.
   */
  @Deprecated
  protected final double findOccluderDistSq(TaskProgress progress, Ray3d originalRay, IFace prim, Ray3d ray)
  {
    return Double.NaN;
  }
  
  /**
   * Is p (end point of ray) occluded by the given primitive?
   * @param originalRay the original pick ray
   * @param prim geometry type with external containment test
   * @param faceProps prop for prim
   * @param ray ray to intersect with prim
   * @param getViewVector function returns view vector
   * @return positive distance to nearest intersection of ray and prim, otherwise NaN in the case:
   * <ul>
   * <li>ray does not intersect the prim
   * <li>the intersection coincides with p
   * <li>the intersection is on the back side of a one-sided prim. 
   * </ul>
   */
  @SuppressWarnings("serial")
  protected double findOccluderDistSq(TaskProgress progress, Ray3d originalRay, IFace prim, IPrimProps faceProps, Ray3d ray, Function<Point3d,Vector3d> getViewVector)
  {
    Point3d p = ray.p2();
    
    final LineSegRTreeTest test = new LineSegRTreeTest(ray.origin, p);
    final Point3d[] primIsect = {null};
    final melvotra.geometry.objs.IIsectCollector result = new melvotra.geometry.objs.IIsectCollector() {

      @Override
      public TaskProgress getProgress()
      {
        return progress;
      }

      @Override
      public void addNonFace(Object obj, Point3d p, GeomType type)
      {
        // Only faces are requested below, so non-face and infinite hits are not expected here.
        assert false;
      }

      @Override
      public void addInfinite(Object obj, Point3d p, GeomType type, IPrimitive prim)
      {
        assert false;
      }

      @Override
      public void addFace(Object obj, Point3d ip, int primIx, Supplier<IFace> getPrim, Supplier<Vector3d> getNormal)
      {
        /* Occlusion point must be at least this distance from p */
        if(ip.distance(p) <= 1e-6) return;
        /* option 2: one-sided face, back facing intersections don't occlude */
        if(faceProps.testOptions(2)) {
          final Vector3d normal = getNormal.get();
          final Vector3d viewDir = getViewVector.apply(ip);
          // A normal pointing along the view direction means the face is seen from behind. Edge-on
          // hits (dot = 0) are also ignored.
          if(normal.dot(viewDir) >= 0) return;
        }
        primIsect[0] = ip;
        // The first qualifying hit is enough. The exception stops pickPoints and is caught below.
        throw new HaltException();
      }
    
    };
    try {
      prim.pickPoints(result, new DefaultFilter(GeomType.FACE), null, ray.origin, ray.dir, ray.length, test);
    
    } catch(HaltException e) {
    }
    return primIsect[0] == null ? Double.NaN : primIsect[0].distanceSquared(p);
  }
  
  
  public static enum Mode {
    SNAP,
    PICK
  }
  
  /*
   * Orders intersections by geometry type priority, then proximity, then display order.
   */
  public static class IsectSorter implements Comparator<IsectInfo>
  {
    
    /**
     * GeomType values not assigned below keep the Java default of 0, which ranks them with
     * vertices in both tables.
     */
    private static final int[] s_snapTypePriorities = new int[GeomType.values().length];
    static {
      s_snapTypePriorities[GeomType.VERTEX.ordinal()] = 0;
      s_snapTypePriorities[GeomType.FACE_VERTEX.ordinal()] = 0;
      s_snapTypePriorities[GeomType.EDGE_VERTEX.ordinal()] = 0;
      
      s_snapTypePriorities[GeomType.EDGE.ordinal()] = 1;
      s_snapTypePriorities[GeomType.FACE_EDGE.ordinal()] = 1;
      
      s_snapTypePriorities[GeomType.FACE.ordinal()] = 2;
    }
    
    private static final int[] s_selTypePriorities = new int[GeomType.values().length];
    static {
      s_selTypePriorities[GeomType.VERTEX.ordinal()] = 0;
      
      s_selTypePriorities[GeomType.EDGE.ordinal()] = 1;
      
      s_selTypePriorities[GeomType.EDGE_VERTEX.ordinal()] = 2;
      
      s_selTypePriorities[GeomType.FACE.ordinal()] = 3;
      
      s_selTypePriorities[GeomType.FACE_EDGE.ordinal()] = 4;
      s_selTypePriorities[GeomType.FACE_VERTEX.ordinal()] = 4;
    }

    private final IPickSession d_geometry;
    private final int[] d_searchPriorities;
    
    public IsectSorter(Mode searchMode, final IPickSession geom)
    {
      d_searchPriorities = (searchMode == Mode.SNAP ? s_snapTypePriorities : s_selTypePriorities);
      d_geometry = geom;
    }
    
    @Override
    public int compare(IsectInfo o1, IsectInfo o2)
    {
      int prior1 = d_searchPriorities[o1.searchType.ordinal()];
      int prior2 = d_searchPriorities[o2.searchType.ordinal()];
      
      if(prior1 == prior2) {
        /* Identical priorities, compare projection proximity. */
        int proxCompare = o1.prox.compareTo(o2.prox);
        if(proxCompare == 0) {
          /* return order of objects in display list (closer is first) */
          return( o1.obj == o2.obj ? 0 : d_geometry.compare(o1.obj, o2.obj));
        }
        return( proxCompare );
      }
      /* Priority has precedence */
      return( prior1 - prior2 );
    }
  }

  private interface IRayProxDetector
  {
    RayPointProx getProximity(Point3d p, GeomType gtype, boolean infinite);
  }
  
  private static class RayTolProxDetector implements IRayProxDetector
  {
    private final ConvexHull d_infTolFrustum;
    private final ConvexHull d_tolFrustum;
    private final Point3d d_rayOriginWorld;
    private final Point2d d_rayOriginSc;
    private final double d_tolScrSq;
    private final Matrix4d d_wsXform;
    
    public RayTolProxDetector(View view, Point3d rayOriginWorld, Point2d viewScrPos, double tolScreen, ConvexHull tolFrustum)
    {
      d_rayOriginWorld = rayOriginWorld;
      d_infTolFrustum = view.toInfiniteFrustum(viewScrPos, tolScreen);
      d_tolFrustum = tolFrustum;
      d_rayOriginSc = viewScrPos;
      d_tolScrSq = tolScreen*tolScreen;
      d_wsXform = view.getTransform(3, 0);
    }
    
    @Override
    public RayPointProx getProximity(Point3d p, GeomType gtype, boolean infinite)
    {
      // Screen distance is checked first; the frustum test then limits infinite geometry to the
      // unbounded frustum and finite geometry to the clipped one.
      final RayPointProx prox = testTolerance(p, gtype);
      if(prox == null) {
        return null;
      } else if((infinite && d_infTolFrustum.contains(p, 1e-6))
          || (!infinite && d_tolFrustum.contains(p, 1e-6))) {
        /* included in frustum */
        return prox;
      } else
        return null;
    }
    
    /** Tests p is within tolerance of line segment orig to p2 in screen coordinates */
    private RayPointProx testTolerance(Point3d p, final GeomType gtype)
    {
      final double proximitySq;
      if(gtype == GeomType.FACE) {
        /* Screen and face intersections case:
         * For FACE type, should intersect the infinite frustum, can skip this test. */
        proximitySq = 0;
        
      } else {
        /* calculate screen distance from mouse to p. */
        final Point3d isectScreen = Util3D.xform(d_wsXform, p, true);
        final double dx = isectScreen.x-d_rayOriginSc.x;
        final double dy = isectScreen.y-d_rayOriginSc.y;
        // Squared screen distances are compared, avoiding a square root per hit. For example, with
        // a tolerance of 3, dx = 2 and dy = 2 give 8 <= 9, so the hit is kept with a proximity of
        // sqrt(8), about 2.83.
        proximitySq = dx*dx+dy*dy;
      }
      if(proximitySq > d_tolScrSq) return null;
      final double zDist = d_rayOriginWorld.distance(p);
      if(Double.isNaN(zDist) || Double.isNaN(proximitySq)) {
        assert false;
        return null;
      }

      return new RayPointProx(zDist, Math.sqrt(proximitySq));
    }
  }
  
  private static class RayProxDetector implements IRayProxDetector
  {
    private final Point3d d_rayOriginWorld;
    private final Ray3d d_ray; 
    
    public RayProxDetector(Point3d rayOriginWorld, Ray3d ray)
    {
      d_rayOriginWorld = rayOriginWorld;
      d_ray = ray;
    }
    
    @Override
    public RayPointProx getProximity(Point3d p, GeomType gtype, boolean infinite)
    {
      final double dist = d_ray.distance(p);
      // Rejects points before the start, past the end, or more than 1e-9 off the ray.
      if(theUtil.lt0(dist, 1e-9) || theUtil.gt(dist, d_ray.length, 1e-9) || d_ray.get(dist).distance(p) > 1e-9)
        return null;
      final double zDist;
      // Reference comparison on purpose: trim returns the same ray object when the clipping region
      // accepts everything, so the parameter along the clipped ray is already the distance from
      // the pick origin. Otherwise the distance is measured again from the original origin.
      if(d_rayOriginWorld == d_ray.origin) {
        zDist = dist;
      } else {
        zDist = Inter3D.nearestTOnLine(d_rayOriginWorld, d_ray.dir, p);
      }
      if(Double.isNaN(zDist)) {
        assert false;
        return null;
      }
      // A zero screen distance marks a hit lying on the ray; OcclusionFilter relies on getRDist()
      // == 0 to choose the ray-trimming path.
      return new RayPointProx(zDist, 0);
    }
    
  }
  
  /**
   * Collects geometry intersections found in search, putting them on results list. 
   */
  public static class IsectCollector implements IIsectCollector {
    
    private final TaskProgress d_progress;
    private final IPickSession d_pickRoot;
    private final View d_view;
    private final IPickConfig d_config;
    private final IIsectFilter d_searchFilter;
    private final List<IsectInfo> d_points;
    private final IRayProxDetector d_proxDet;
    private final Function<Point3d, Vector3d> d_getViewVector;
      
    public IsectCollector(final TaskProgress progress, final View view, final IPickSession pickRoot, IIsectFilter filter, IRayProxDetector proximityDetector, final IPickConfig config)
    {
      d_view = view;
      d_pickRoot = pickRoot;
      d_searchFilter = filter;
      d_progress = progress;
      d_proxDet = proximityDetector;
      d_points = new ArrayList<>();
      d_config = config;
      d_getViewVector = d_view.getCamera().getViewVectorFunction();
    }
    
    public TaskProgress getProgress()
    {
      return d_progress;
    }
    
    /* Points in the order they were collected. */
    public List<IsectInfo> getIsects()
    {
      return d_points;
    }
    
    /**
     * Used for non-face hits, which have no face properties of their own.
     */
    private static final IPrimProps.GenericProps DEF_PROPS = new IPrimProps.GenericProps(Color.BLACK, null, 1.0, -1, 1.0, 0);
    
    @Deprecated
    public final void add(Object obj, Point3d p, GeomType type)
    {
    }
    
    public void addInfinite(Object obj, Point3d p, GeomType type, IPrimitive prim)
    {
      add(obj, p, type, prim != null ? () -> prim : null, null, DEF_PROPS, true);
    }
    
    public void addNonFace(Object obj, Point3d p, GeomType type)
    {
      add(obj, p, type, null, null, DEF_PROPS, false);
    }
    
    public void addFace(Object obj, Point3d p, Supplier<IFace> getPrim, Supplier<Vector3d> getNormal, IPrimProps faceProps)
    {
      /* option 2: one-sided face, skip back facing intersections */
      if(faceProps.testOptions(2)) {
        Vector3d fnorm = getNormal.get();
        final Vector3d viewDir = d_getViewVector.apply(p);
        // Option 2 marks a one-sided face. A back-facing or edge-on hit (dot >= 0) is dropped
        // before the proximity test.
        if(viewDir.dot(fnorm) >= 0) return;
      }
      add(obj, p, GeomType.FACE, getPrim, getNormal, faceProps, false);
    }
    
    /**
     * Add intersection point to list of points. Only adds Intersection if it is accepted
     * By the filter.
     * @param obj intersected object
     * @param p intersection point in world coordinates
     * @param type geom type of the intersection
     * @param props properties of the face at the intersection. Used to determine if the
     * IsectInfo should be accepted. See {@link IPrimProps#testOptions(int)}
     */
    private void add(Object obj, Point3d p, GeomType type, Supplier<? extends IPrimitive> getPrim, Supplier<Vector3d> getFaceNormal, IPrimProps props, boolean infinite)
    {
      // Checked once per candidate hit so a long search can be cancelled.
      d_progress.check();

      final RayPointProx prox = d_proxDet.getProximity(p, type, infinite);
      if(prox == null) 
        return;
      // On wireframe objects, face edges and face vertices are reclassified as plain edges and
      // edge vertices, so they sort with those priorities.
      if((type == GeomType.FACE_EDGE || type == GeomType.FACE_VERTEX) && d_pickRoot.isWireframe(d_config, obj)) {
        if(type == GeomType.FACE_EDGE) {
          type = GeomType.EDGE;
        } else {
          type = GeomType.EDGE_VERTEX;
        }
      }
      
      final IsectInfo si = new IsectInfo(type, obj, p, getPrim, getFaceNormal, props, prox);
      // The filter sees the final, possibly reclassified, type and the computed proximity.
      if(d_searchFilter.acceptIntersection(si)) d_points.add(si);
    }
  }
  
  public static class BoxCollector implements IBoxCollector
  {
    private final BoxSearchResult d_result;
    
    public BoxCollector(final View view, BoxSearchResult result)
    {
      d_result = result;
    }

    @Override
    public void addNonFace(Object obj) throws CancelledException
    {
      addObj(obj);
    }

    @Override
    public void addFace(Object obj, Supplier<Pair<Point3d, Vector3d>> getPointAndNormal, IPrimProps faceProps) throws CancelledException
    {
      addObj(obj);
    }
    
    private void addObj(Object obj) throws CancelledException
    {
      d_result.d_objs.add(obj);
      // One hit is enough to take the object. The exception ends the box pick for it right after
      // the first add, so later parts do not add it again.
      throw new CancelledException();
    }
  }
  
  /**
   * Keeps track of the intersections found in the traversal. These results can subsequently be sorted.
   */
  private static class RaySearchResult implements IResult<IPickable>
  {
    private final IPickSession d_session;
    private final TaskProgress d_progress;
    private final ITest<AABox> d_tester;
    private final Ray3d d_ray;
    private final IsectCollector d_isectCollector;
    
    public RaySearchResult(final TaskProgress progress, final View view, final IPickSession root, final Mode searchMode, final IIsectFilter searchFilter, 
        final Ray3d ray, final IRayProxDetector proxDet, final IPickConfig config)
    {
      this(progress, view, root, searchMode, searchFilter, ray, new LineSegRTreeTest(ray.p1(), ray.p2()), proxDet, config);
    }
    
    public RaySearchResult(final TaskProgress progress, final View view, final IPickSession root, final Mode searchMode, final IIsectFilter searchFilter, 
        final Ray3d ray, final ITest<AABox> tester, final IRayProxDetector proxDet, final IPickConfig config)
    {
      d_session = root;
      d_progress = progress;
      d_tester = tester;
      d_ray = ray;
      d_isectCollector = new IsectCollector(progress, view, d_session, searchFilter, proxDet, config);
    }
    
    public List<IsectInfo> getIsects()
    {
      return d_isectCollector.getIsects();
    }
    
    @Override
    public void mark(IPickable pickObj, Containment ctmt)
    {
      // Each mark means the object's bounds passed the tree test. The object's own points are then
      // tested with the same ray and tester.
      d_progress.check();
      /* Each mark signals a held object passed the test. */
      d_session.pickPoints(pickObj, d_isectCollector, d_isectCollector.d_searchFilter, d_ray.origin, d_ray.dir, d_ray.length, d_tester);
    }
  }
  
  /**
   * Keeps track of the objects found in the traversal.
   */
  private static class BoxSearchResult implements IResult<IPickable>
  {
    public final List<Object> d_objs;
    private final ConvexHull d_tester;
    private final IIsectFilter d_searchFilter;
    private final IPickSession d_display;
    private final BoxCollector d_result;
    
    public BoxSearchResult(final View view, final IIsectFilter searchFilter, ConvexHull tester, final IPickSession display)
    {
      d_tester = tester;
      d_objs = new ArrayList<>();
      d_searchFilter = searchFilter;
      d_display = display;
      d_result = new BoxCollector(view, this);
    }
    
    @Override
    public void mark(IPickable obj, Containment ctmt)
    {
      switch(ctmt) {
      // A node fully inside the hull takes all its objects without testing each primitive. Partial
      // containment falls back to per-geometry tests.
      case INSIDE:
        obj.getAll(d_objs::add, d_searchFilter);
        break;
      default:
        d_display.pickBox(obj, d_result, d_searchFilter, d_tester);
        break;
      }
    }
  }
  
  /**
   * Records face intersections distinct from the search point as the occluder.
   * Never accepts intersections itself.
   */
  @SuppressWarnings("serial")
  private static class OccludedPointIsectFilter extends DefaultFilter
  {
    private final IPickSession d_pickRoot;
    private final Point3d d_searchPoint;
    private final boolean d_findClosest;
    public IsectInfo occluder = null;
    
    public OccludedPointIsectFilter(IPickSession pickRoot, Point3d searchPoint, boolean findClosest)
    {
      super(GeomType.FACE);
      d_pickRoot = pickRoot;
      d_searchPoint = searchPoint;
      d_findClosest = findClosest;
    }
    
    @Override
    public boolean acceptPickObject(Object obj)
    {
      return d_pickRoot.isOcclusionSource(obj);
    }
    
    @Override
    public boolean acceptIntersection(IsectInfo info)
    {
      final double dist = info.isectPoint.distance(d_searchPoint);
      if(dist > 1e-6) {
        /* Only accept points that are distinct from the search point */
        if(occluder == null || dist > occluder.isectPoint.distance(d_searchPoint)) {
          occluder = info;
        }
        if(!d_findClosest) {
          /* Only need to find single first point */
          throw new HaltException();
        }
      }
      // Never accepted, so the collector's list stays empty; the result is read from the occluder
      // field.
      return false;
    }
  }
  
  /**
   * Unchecked, so it can leave the search through the search interfaces without being declared.
   */
  private static class HaltException extends RuntimeException
  {
    private static final long serialVersionUID = 9214616345186185418L;
  }
  
  /**
   * Removes items in list for which an occluding geometric primitive exists
   * between the object and the near clipping plane.
   * 
   * Note: not thread safe.
   * Note: this class's test function must be deterministic, it trades memory for speed and caches
   * previous results.
   */
  private class OcclusionFilter implements Predicate<IsectInfo>
  {
    private final TaskProgress d_progress;
    private final IPickSession d_session;
    private final Ray3d d_originalRay;
    private Map<Point3d,Boolean> d_occludedCache = new HashMap<>();
    private List<IsectInfo> d_foundOccluders = new ArrayList<>();
    private final Matrix4d d_wsXform;
    private final Matrix4d d_swXform;
    private final Function<Point3d, Vector3d> d_getViewVector;
    private final boolean d_occludeGuides;
    
    public OcclusionFilter(IPickSession session, TaskProgress progress, Ray3d originalRay, boolean occludeGuides)
    {
      d_session = session;
      d_progress = progress;
      d_wsXform = GeomPicker.this.d_view.getTransform(3, 0);
      d_swXform = GeomPicker.this.d_view.getTransform(0, 3);
      d_originalRay = originalRay;
      d_getViewVector = GeomPicker.this.d_view.getCamera().getViewVectorFunction();
      d_occludeGuides = occludeGuides;
    }
    
    public boolean test(IsectInfo o)
    {
      // Once the task stops running, every remaining intersection is rejected.
      if(!d_progress.isRunning()) return false;
      /* Don't check for occluding geometry if face not needing checking. */
      if(!d_session.isOcclusionTarget(o.obj, d_occludeGuides)) return true;
      
      Boolean occluded;
      occluded = d_occludedCache.get(o.isectPoint);
      if(occluded == null) {
        /* Cache turned on, so result not previously found */
        Ray3d ray;
        // Hits from RayProxDetector always have zero screen distance, so this branch handles
        // on-ray hits and the other handles tolerance hits.
        if(o.prox.getRDist() == 0) {
          /* Ray type, isectPoint is on the ray. Trim ray so it doesn't go beyond the isectPoint.*/
          ray = new Ray3d(d_originalRay.origin, d_originalRay.dir, d_originalRay.distance(o.isectPoint));
        } else {
          /* Tolerance type proximity.Search the line through isectPoint and isectPoint extruded to near plane in the view vector direction. */
          Point3d screen = Util3D.xform(d_wsXform, o.isectPoint, true);
          screen.z = 0;
          Point3d nearP = Util3D.xform(d_swXform, screen, true);
          ray = new Ray3d(nearP, o.isectPoint);
        }
        try {
          // Occluders found for earlier intersections are tried first against this one prim at a
          // time, which avoids another full scene search when one of them already covers the
          // point.
          for(IsectInfo occluder : d_foundOccluders) {
            double distSq = findOccluderDistSq(d_progress, d_originalRay, (IFace) occluder.getPrim.get(), occluder.props, ray, d_getViewVector);
            if(!Double.isNaN(distSq)) {
              occluded = true;
              break;
            }
          }
          if(occluded == null) {
            // Only occluders that carry a primitive supplier are kept, because the loop above
            // needs the face to retest it.
            IsectInfo occluder = findOccluder(d_progress, ray, false);
            if(occluder != null && occluder.getPrim != null) {
              d_foundOccluders.add(occluder);
            }
            occluded = (occluder != null);
          }
          // The cache is keyed by point value, so duplicate intersections at the same position
          // reuse the result. A halted search is not cached.
          d_occludedCache.put(o.isectPoint, occluded);
        } catch(HaltException e) {
          occluded = true;
        }
      }
      return !occluded;
    }
  }
  
/**
 * Any intersection where the input filter accepts it and the object is not obscured by
 * a wireframe is visible.
 */
  private static class VisibilityFilter implements IIsectFilter
  {
    private final IPickSession d_display;
    private final IIsectFilter d_baseFilter;
    private final IPickConfig d_config;
    
    public VisibilityFilter(IIsectFilter baseFilter, IPickSession geom, IPickConfig config)
    {
      d_display = geom;
      d_baseFilter = baseFilter;
      d_config = config;
    }

    @Override
    public boolean acceptIntersection(IsectInfo info)
    {
      return d_baseFilter.acceptIntersection(info);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public boolean acceptGeomType(Object source, GeomType type)
    {
      // Faces of wireframe objects are not pickable as faces. A null source skips this check.
      if(source != null && type == GeomType.FACE && d_display.isWireframe(d_config, source)) return false;
      return d_baseFilter.acceptGeomType(source, type);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public boolean acceptPickObjType(Class type)
    {
      return d_baseFilter.acceptPickObjType(type);
    }

    @Override
    public boolean acceptPickObject(Object obj)
    {
      // The object must pass the caller's filter and be visible in this config.
      return d_baseFilter.acceptPickObject(obj) && d_display.isVisible(d_config, obj);
    }
    
  }

  private static class CHTest implements ITest<AABox>
  {
    public final ConvexHull ch;
    public final double tol;

    public CHTest(ConvexHull ch)
    {
      // Default containment tolerance is 1e-9.
      this(ch, 1e-9);
    }
    
    public CHTest(ConvexHull ch, double tol)
    {
      this.ch = ch;
      this.tol = tol ;
    }

    @Override
    public Containment test(AABox bounds)
    {
      return ch.test(bounds, tol);
    }
    
  }

}
