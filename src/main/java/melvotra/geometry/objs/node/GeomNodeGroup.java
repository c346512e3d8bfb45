/*
 * Holds a node with its own transform, geometry and elements plus a fixed collection of child
 * nodes. IGeomNode's default methods walk those children for bounds, primitive counts and
 * traversal.
 */
package melvotra.geometry.objs.node;

import java.util.Collection;

import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.util.IPropertySet;

/**
 * A root node with multiple children
 */
public class GeomNodeGroup extends AGeomNode {

    private static final long serialVersionUID = 1L;

    public final Collection<? extends IGeomNode> children;

    public GeomNodeGroup(
            ITransform xform,
            IGeom geom,
            IPropertySet elements,
            Collection<? extends IGeomNode> children)
    {
        super(xform, geom, elements);
        this.children = children;
    }

    @Override
    public IGeomNode newNode(ITransform xform, IGeom geom, IPropertySet elements) {
        // Derived nodes reuse the same children collection, so a transformed or edited group
        // shares its children with the node it came from.
        return new GeomNodeGroup(xform, geom, elements, children);
    }

    @Override
    public Collection<? extends IGeomNode> getChildren() {
        return children;
    }

}
