/*
 * Defines objects that ray and box picks can hit, plus static helpers for implementing them. Each
 * helper first asks the filter whether the source object is accepted, then fetches its display
 * geometry lazily through a supplier and hands the pick to that geometry's node, wrapping the
 * caller's collector in one of the adapters here. The adapters pass hits through unchanged, except
 * face hits, which receive the properties looked up by primitive index. Overloads taking
 * IDisplayProps default to the versions without them.
 */
package melvotra.scene3d.picking;

import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.scene3d.geom.UniformProps;
import melvotra.util.CancelledException;
import melvotra.util.Pair;
import melvotra.util.TaskProgress;

/**
 * This class is the "source object" for a pickable, a.k.a. the
 * node that you want clicking at or near to detect.
 */
public interface IPickable {
    /**
     * Shared properties source built from IPrimProps.DEF, available to implementers whose objects
     * have no properties of their own.
     */
    IPropsSrc DEF_PROPS = new UniformProps(IPrimProps.DEF);

    void pickPoints(IIsectCollector out,
                    IIsectFilter filter, 
                    Point3d rayBegin, Vector3d rayDirN, double maxDist,
                    ITest<AABox> aabbFilter);
    /**
     * Ignores props and forwards; an implementation that depends on display properties has to
     * override this overload.
     */
    default void pickPoints(IIsectCollector out,
                    IIsectFilter filter, 
                    Point3d rayBegin, Vector3d rayDirN, double maxDist,
                    ITest<AABox> aabbFilter, IDisplayProps props) {
        pickPoints(out, filter, rayBegin, rayDirN, maxDist, aabbFilter);
    }
    void pickBox(IBoxCollector dest, IIsectFilter filter,
                 ConvexHull box);
    default void pickBox(IBoxCollector dest, IIsectFilter filter,
                 ConvexHull box, IDisplayProps props) {
        pickBox(dest, filter, box);
    }
    /**
     * Old method; the default implementation does nothing.
     */
    @Deprecated
    default void getAll(IBoxCollector dest, IIsectFilter filter) {}
    
    void getAll(Consumer<Object> dest, IIsectFilter filter);

    // Helper methods to make implementing pickables easier --------------------
    
    public static void pickPoints(Object source,
                                  Supplier<DisplayGeom> getPickGeom,
                                  IIsectCollector dest, IIsectFilter filter,
                                  Point3d rayBegin, Vector3d rayDirN, double maxDist,
                                  ITest<AABox> aabbFilter) {
        // Returning before getPickGeom runs means the display geometry is never fetched for an
        // object the filter rejects.
        if(!filter.acceptPickObject(source))
            return;
        DisplayGeom dg = getPickGeom.get();
        // The adapter built from dg.props attaches per-primitive properties to face hits before
        // they reach dest.
        dg.node.pickPoints(
                convertCollector(dest, dg.props), filter, source,
                rayBegin, rayDirN, maxDist, aabbFilter);
    }
    
    public static void pickBox(Object source, Supplier<DisplayGeom> getPickGeom,
                               IBoxCollector dest, IIsectFilter filter, ConvexHull box) {
        if(!filter.acceptPickObject(source))
            return;
        DisplayGeom pgeom = getPickGeom.get();
        try {
            // A CancelledException raised during the box pick, for instance by the collector, ends
            // the pick silently, and dest keeps what it already received; the ray helper above has
            // no such catch.
            pgeom.node.pickBox(source, filter, box, convertCollector(dest, pgeom.props));
        }catch(CancelledException ex) {}
    }
    
    public static void getAll(Object source, Consumer<Object> dest, IIsectFilter filter) {
        // Reports the source itself, at most once, and only when the filter accepts it.
        if(filter.acceptPickObject(source))
            dest.accept(source);
    }
    
    // Adapters from picking collectors to geometry collectors -----------------
    
    public static melvotra.geometry.objs.IIsectCollector convertCollector(
            IIsectCollector pickCollector, IPropsSrc props) {
        // Non-face hits, infinite hits and progress queries pass through unchanged; only face hits
        // are altered.
        return new melvotra.geometry.objs.IIsectCollector() {
            @Override
            public void addNonFace(Object obj, Point3d p, GeomType type) {
                pickCollector.addNonFace(obj, p, type);
            }

            @Override
            public void addFace(Object obj,
                                Point3d p,
                                int primIx,
                                Supplier<IFace> getPrim, Supplier<Vector3d> getNormal) {
                // The properties are looked up by primIx as each face hit arrives, while the
                // primitive and normal stay behind their suppliers; the argument order also
                // differs between the two collector interfaces.
                pickCollector.addFace(
                        obj, p, getPrim, getNormal, props.get(primIx));
            }

            @Override
            public void addInfinite(Object source, Point3d p,
                                    GeomType objType, IPrimitive prim) {
                pickCollector.addInfinite(source, p, objType, prim);
            }
            
            @Override
            public TaskProgress getProgress() {
                return pickCollector.getProgress();
            }
        };
    }
    
    public static melvotra.geometry.objs.IBoxCollector convertCollector(
            IBoxCollector pickCollector, IPropsSrc props) {
        // Box-pick counterpart of the adapter above; a CancelledException thrown by pickCollector
        // propagates out of both methods.
        return new melvotra.geometry.objs.IBoxCollector() {
            @Override
            public void addNonFace(Object obj) throws CancelledException {
                pickCollector.addNonFace(obj);
            }

            @Override
            public void addFace(Object obj,
                                int primIx,
                                Supplier<Pair<Point3d, Vector3d>> getPointAndNormal) throws CancelledException {
                pickCollector.addFace(
                        obj, getPointAndNormal, props.get(primIx));
            }
        };
    }
}
