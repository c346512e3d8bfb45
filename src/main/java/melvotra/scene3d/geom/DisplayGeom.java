package melvotra.scene3d.geom;

import melvotra.geometry.objs.node.IGeomNode;

/**
 * Geometry as it is displayed: its node and the display properties of its primitives.
 */
public class DisplayGeom
{
    /**
     * Both fields are held as given.
     */
    public final IGeomNode node;
    public final IPropsSrc props;

    public DisplayGeom(IGeomNode node, IPropsSrc props)
    {
        this.node = node;
        this.props = props;
    }
}
