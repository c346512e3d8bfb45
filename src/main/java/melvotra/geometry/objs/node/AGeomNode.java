/*
 * Holds the local transform, geometry and element set a node is built with, and returns them
 * unchanged; the fields are final, so subclasses set them only through the constructor.
 */
package melvotra.geometry.objs.node;

import java.io.Serializable;

import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.util.IPropertySet;

/**
 * The transform, geometry and elements that every node holds.
 */
public abstract class AGeomNode implements IGeomNode, Serializable {

    private static final long serialVersionUID = 1L;

    private final ITransform d_xform;
    private final IGeom d_geom;
    private final IPropertySet d_elements;

    /**
     * The references are stored as given, with no copy or null check.
     */
    protected AGeomNode(ITransform xform, IGeom geom, IPropertySet elements) {
        d_xform = xform;
        d_geom = geom;
        d_elements = elements;
    }

    @Override
    public ITransform getLocalTransform() {
        return d_xform;
    }

    @Override
    public IGeom getLocalGeom() {
        return d_geom;
    }

    @Override
    public IPropertySet getLocalElements() {
        return d_elements;
    }
}
