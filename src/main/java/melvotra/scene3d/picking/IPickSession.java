/*
 * Declares the session side of picking: listing pick configurations, finding candidate objects in
 * an area through a spatial test, running ray or box picks on one pickable into a collector
 * through a filter, answering visibility, wireframe and occlusion questions per object, and
 * ordering items.
 */
package melvotra.scene3d.picking;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;

public interface IPickSession {
    IPickConfig[] getPickConfigs();
    
    /**
     * Find objects in an area
     */
    void find(IPickConfig pickConfig,
            ITest<AABox> spatialSearch,
            IResult<IPickable> spatialIntersection);

    void pickPoints(IPickable obj,
                    IIsectCollector results,
                    IIsectFilter filter,
                    Point3d rayBegin, Vector3d rayDirN, double maxDist,
                    ITest<AABox> spatialSearch);

    void pickBox(IPickable obj,
                 IBoxCollector results,
                 IIsectFilter filter,
                 ConvexHull box);

    boolean isVisible(IPickConfig pickConfig, Object obj);
    boolean isWireframe(IPickConfig pickConfig, Object obj);
    boolean isOcclusionTarget(Object obj, boolean nearest);
    boolean isOcclusionSource(Object obj);
    
    // Sort order
    int compare(Object item1, Object item2);
}
