package melvotra.geometry.nmt;

import melvotra.geometry.objs.transform.ITransform;

/**
 * Transforms the face attributes of vertices, handed in by the caller that owns the attributes.
 */
public interface IAttribInterpolator {
	/** @return the attribute transformed, a new object */
	public Object transform(Object attrib, ITransform.ITransformer xform);
}
