package melvotra.scene3d.picking;

import melvotra.geometry.ConvexHull;

/**
 * One way of picking in a session, e.g. one coordinate system or section of the scene.
 */
public interface IPickConfig {
    /** @return the world region where picks count; a hull without planes accepts all */
    ConvexHull getClippingRegion();
}
