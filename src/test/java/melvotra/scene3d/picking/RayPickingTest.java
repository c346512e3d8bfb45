/*
 * Tests GeomPicker.pick along a screen ray and holds fixtures that the other picking tests reuse:
 * a perspective view, unit cubes made by extruding a unit square, and a Scene that is pick root,
 * session and config at once. Scene hands the picker every object whose bounding box passes the
 * picker's test, keeps that test for inspection, and orders objects by name. The tests cover
 * occlusion by faces, hit sorting, back faces, wireframe, clipping, caller filters and pick
 * tolerance.
 */
package melvotra.scene3d.picking;

import static melvotra.scene3d.picking.GeomPicker.Mode.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.util.*;
import java.util.function.Consumer;

import javax.vecmath.*;

import org.junit.jupiter.api.Test;

import melvotra.geometry.*;
import melvotra.geometry.objs.*;
import melvotra.geometry.objs.node.*;
import melvotra.geometry.search.*;
import melvotra.scene3d.geom.*;
import melvotra.scene3d.nativebuffered.View;
import melvotra.util.TaskProgress;

class RayPickingTest {
    /**
     * The eye sits above the cube column at (.5,.5,10), looking toward (.5,.5,0), on a 200x200
     * viewport. The ray through MID therefore runs down x=y=.5, through both cubes.
     */
    static final View VIEW = new View(View.Camera.perspective(p(.5, .5, 10), p(.5, .5, 0), new Vector3d(0, 1, 0), 60, 1, 100), 200, 200);
    static final Point2d MID = new Point2d(100, 100);
    /**
     * Unlike DEF_PROPS, these props let a face turned away from the camera be passed through, as
     * facesHideWhatLiesBehindUnlessSeenFromBehindOrWireframe shows.
     */
    static final IPropsSrc ONE_SIDED = new UniformProps(new IPrimProps.GenericProps(Color.RED, null, 1, -1, 1, 2));

    static Point3d p(double x, double y, double z) { return new Point3d(x, y, z); }

    /** the unit square at height z, wound to face -z when flip */
    static IPolygon sq(double z, boolean flip) {
        Point3d[] pts = { p(0, 0, z), p(1, 0, z), p(1, 1, z), p(0, 1, z) };
        // Reversing the corner order flips the winding, and so flips the way the face points.
        if (flip) Collections.reverse(Arrays.asList(pts));
        return PolyUtil.newPoly(pts, new int[1]);
    }

    /** the unit cube from z to z+1 */
    static Obj box(String name, double z) {
        // The +z-facing square is extruded by (0,0,1), so the cube has faces at z and z+1. A hit
        // on a cube's top therefore reads, for example, "front5".
        return new Obj(name, GeomNodeUtil.newNode(new ExtrudedPoly(sq(z, false), new Vector3d(0, 0, 1))), IPickable.DEF_PROPS);
    }

    static Point2d screen(Point3d w) {
        // Maps a world point to screen pixels so a test can aim at a known spot; the depth is
        // dropped.
        Point3d s = Util3D.xform(VIEW.getTransform(3, 0), w, true);
        return new Point2d(s.x, s.y);
    }

    /**
     * Each pick call is passed to the IPickable static helpers. The geometry-based calls build a
     * DisplayGeom from the node and props on demand.
     */
    record Obj(String name, IGeomNode node, IPropsSrc props) implements IPickable {
        DisplayGeom geom() { return new DisplayGeom(node, props); }
        public void pickPoints(IIsectCollector out, IIsectFilter f, Point3d b, Vector3d d, double max, ITest<AABox> t) {
            IPickable.pickPoints(this, this::geom, out, f, b, d, max, t);
        }
        public void pickBox(IBoxCollector dest, IIsectFilter f, ConvexHull box) { IPickable.pickBox(this, this::geom, dest, f, box); }
        public void getAll(Consumer<Object> dest, IIsectFilter f) { IPickable.getAll(this, dest, f); }
    }

    /** one session over a list of objects, ordered by name */
    static class Scene implements IPickRoot, IPickSession, IPickConfig {
        final List<Obj> objs;
        ConvexHull clip = new ConvexHull();
        IPickConfig[] configs = { this };
        ITest<AABox> lastTest;
        Object wire;

        Scene(Obj... objs) { this.objs = List.of(objs); }
        public IPickSession beginPicking() { return this; }
        public IPickConfig[] getPickConfigs() { return configs; }
        public ConvexHull getClippingRegion() { return clip; }
        /**
         * Every object whose bounding box the test marks positive is reported with its
         * containment. lastTest records the test so that a check can see which kind of test the
         * picker used.
         */
        public void find(IPickConfig c, ITest<AABox> test, IResult<IPickable> r) {
            lastTest = test;
            for (Obj o : objs) {
                Containment ct = test.test(o.node.getBoundingBox(new AABox()));
                if (ct.positive) r.mark(o, ct);
            }
        }
        public void pickPoints(IPickable o, IIsectCollector r, IIsectFilter f, Point3d b, Vector3d d, double max, ITest<AABox> t) {
            o.pickPoints(r, f, b, d, max, t);
        }
        public void pickBox(IPickable o, IBoxCollector r, IIsectFilter f, ConvexHull box) { o.pickBox(r, f, box); }
        public boolean isVisible(IPickConfig c, Object o) { return true; }
        /**
         * Only the object stored in wire is drawn as wireframe. wire is null by default, so
         * nothing is.
         */
        public boolean isWireframe(IPickConfig c, Object o) { return o == wire; }
        public boolean isOcclusionTarget(Object o, boolean nearest) { return true; }
        public boolean isOcclusionSource(Object o) { return true; }
        /**
         * Breaks ties between equal hits by name: two cubes at the same height named "b" and "a"
         * come back as a5 then b5. It assumes both arguments are Obj.
         */
        public int compare(Object a, Object b) { return ((Obj) a).name.compareTo(((Obj) b).name); }
    }

    static List<IsectInfo> pick(Scene s, GeomPicker.Mode mode, Point2d at, double tol, IIsectFilter f) {
        return new ArrayList<>(new GeomPicker(s, VIEW).pick(new TaskProgress(), mode, at, tol, f, false));
    }

    /** the hits as object name and rounded z */
    static List<String> names(Collection<IsectInfo> hits) {
        // Renders a hit as object name plus rounded z, so a hit on the front cube's top becomes
        // "front5".
        return hits.stream().map(h -> ((Obj) h.obj).name + Math.round(h.isectPoint.z)).toList();
    }

    @Test
    void pickThroughTwoBoxesHitsOnlyTheFrontOne() {
        Obj front = box("front", 4), back = box("back", 0);
        // At zero tolerance every hit must be on the front cube's top face at (.5,.5,5); the back
        // cube is hidden behind it.
        var hits = new GeomPicker(new Scene(front, back), VIEW).pick(new TaskProgress(), PICK, MID, 0);
        assertFalse(hits.isEmpty());
        for (IsectInfo h : hits) {
            assertSame(front, h.obj);
            assertTrue(h.isectPoint.epsilonEquals(p(.5, .5, 5), 1e-9));
        }
        assertTrue(hits.stream().anyMatch(h -> h.searchType == GeomType.FACE));
    }

    @Test
    void sortsByModeThenProximityThenSessionOrder() {
        Scene s = new Scene(box("front", 4), box("back", 0));
        // The point lies .02 from the front cube's top corner (0,0,5). Within 5 pixels, SNAP ranks
        // the corner vertex first while PICK ranks the face first.
        Point2d corner = screen(p(.02, .02, 5));
        assertEquals(GeomType.FACE_VERTEX, pick(s, SNAP, corner, 5, GeomPicker.ACCEPT_ALL).get(0).searchType);
        assertEquals(GeomType.FACE, pick(s, PICK, corner, 5, GeomPicker.ACCEPT_ALL).get(0).searchType);
        GeomPicker all = new GeomPicker(s, VIEW);
        // With occlusion filtering off, every face on the ray comes back, nearest first: 5, 4, 1,
        // 0.
        all.setOcclusionFilteringEnabled(false);
        var faces = all.pick(new TaskProgress(), PICK, MID, 0, new DefaultFilter(GeomType.FACE), false);
        assertEquals(List.of("front5", "front4", "back1", "back0"), names(faces));
        assertEquals(List.of("a5", "b5"), names(pick(new Scene(box("b", 4), box("a", 4)), PICK, MID, 0, new DefaultFilter(GeomType.FACE))));
    }

    @Test
    void facesHideWhatLiesBehindUnlessSeenFromBehindOrWireframe() {
        Obj back = box("back", 0);
        IIsectFilter faces = new DefaultFilter(GeomType.FACE);
        // The same square at z=3, once wound away from the camera and once toward it. With
        // DEF_PROPS even the away-facing square hides the back cube. With ONE_SIDED only the
        // camera-facing one does, and the ray passes through the other to back1.
        IGeomNode away = GeomNodeUtil.newNode(sq(3, true)), toward = GeomNodeUtil.newNode(sq(3, false));
        assertEquals(List.of("sq3"), names(pick(new Scene(new Obj("sq", away, IPickable.DEF_PROPS), back), PICK, MID, 0, faces)));
        assertEquals(List.of("sq3"), names(pick(new Scene(new Obj("sq", toward, ONE_SIDED), back), PICK, MID, 0, faces)));
        assertEquals(List.of("back1"), names(pick(new Scene(new Obj("sq", away, ONE_SIDED), back), PICK, MID, 0, faces)));
        Scene s = new Scene(box("front", 4), back);
        // Seen from the eye, the back cube's top corner (0,0,1) lies behind the front cube's top
        // face: that face meets the eye ray at about x=y=.22. The snap therefore only yields
        // front5.
        assertEquals(List.of("front5"), names(pick(s, SNAP, screen(p(0, 0, 1)), 5, GeomPicker.ACCEPT_ALL)));
        s.wire = s.objs.get(0);
        // Marking the front cube as wireframe lets the ray through its faces down to back1.
        assertEquals(List.of("back1"), names(pick(s, PICK, MID, 0, faces)));
    }

    @Test
    void clipRegionCallerFilterAndTolerance() {
        Obj front = box("front", 4);
        Scene s = new Scene(front, box("back", 0));
        IIsectFilter notFront = new DefaultFilter() {
            @Override
            public boolean acceptPickObject(Object obj) { return obj != front; }
        };
        // The filter rejects the front cube, yet the back cube is not returned, so a filtered-out
        // object still hides what lies behind it.
        assertEquals(List.of(), pick(s, PICK, MID, 0, notFront));
        // This point is just outside the front cube's left edge. Zero tolerance misses it, while 5
        // pixels yields two front5 hits: the face and its edge.
        Point2d beside = screen(p(-.02, .5, 5));
        assertEquals(List.of(), pick(s, SNAP, beside, 0, GeomPicker.ACCEPT_ALL));
        assertEquals(List.of("front5", "front5"), names(pick(s, SNAP, beside, 5, new DefaultFilter(GeomType.FACE, GeomType.FACE_EDGE))));
        pick(s, PICK, MID, 5, new DefaultFilter(GeomType.FACE));
        // A nonzero tolerance makes the picker query the session with a LineSegRTreeTest.
        assertInstanceOf(LineSegRTreeTest.class, s.lastTest);
        // The plane z=3 clips away the front cube, so the ray reaches back1 at zero tolerance and
        // at 5 pixels.
        s.clip = new ConvexHull(new Plane3d(0, 0, 1, -3));
        assertEquals(List.of("back1"), names(pick(s, PICK, MID, 0, new DefaultFilter(GeomType.FACE))));
        assertEquals(List.of("back1"), names(pick(s, PICK, MID, 5, new DefaultFilter(GeomType.FACE, GeomType.FACE_EDGE))));
    }
}
