/*
 * Provides a childless node carrying a transform, geometry and elements. It also provides a shared
 * empty leaf with an identity transform, the empty geometry instance and no elements.
 */
package melvotra.geometry.objs.node;

import java.io.ObjectStreamException;
import java.util.Collection;
import java.util.Collections;

import melvotra.geometry.objs.EmptyGeom;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.elem.Elements;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.util.IPropertySet;

/**
 * A basic leaf node
 */
public class GeomNodeLeaf extends AGeomNode {

    private static final long serialVersionUID = 1L;

    public static final IGeomNode EMPTY_NODE = new GeomNodeLeaf(TransformUtil.IDENTITY, EmptyGeom.INSTANCE, Elements.NONE);

    public GeomNodeLeaf(ITransform xform, IGeom geom, IPropertySet elements) {
        super(xform, geom, elements);
    }

    @Override
    public Collection<? extends IGeomNode> getChildren() {
        return Collections.emptyList();
    }

    @Override
    public boolean isLeaf() {
        // Answers directly instead of checking the empty child list as the interface default does.
        return true;
    }

    @Override
    public IGeomNode newNode(ITransform xform, IGeom geom, IPropertySet elements) {
        return new GeomNodeLeaf(xform, geom, elements);
    }

    private Object readResolve() throws ObjectStreamException {
        // On deserialization, a leaf holding the shared empty geometry under an identity transform
        // is replaced by GeomNodeUtil.EMPTY_NODE, so such leaves collapse to that one instance.
        if (getLocalGeom() == EmptyGeom.INSTANCE
                && getLocalTransform().isIdentity())
            return GeomNodeUtil.EMPTY_NODE;

        return this;
    }
}
