package melvotra.geometry.objs;

import java.util.Collection;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;

/**
 * A geometry that is not made of smaller ones: a point, a curve or a face. Searches find it by its bounding box.
 */
public interface IPrimitive extends IGeom {
	@Override
	public IPrimitive transform(TransformInfo ti, int options);

	@Override
	public default boolean canExplode() {
		// A primitive has no smaller pieces; explode adds the primitive itself.
		return false;
	}

	@Override
	public default Collection<IGeom> explode(Collection<IGeom> prims) {
		prims.add(this);
		return prims;
	}

	@Override
	public default void find(ITest<AABox> test, IResult<? super IPrimitive> result) {
		// A fresh box makes the test see this primitive's bounds alone. Only a positive
		// containment is marked.
		Containment ctmt = test.test(getBoundingBox(new AABox()));
		if (ctmt.positive)
			result.mark(this, ctmt);
	}

	@Override
	public default void getAll(IResult<? super IPrimitive> result) {
		// Every primitive is marked INSIDE, with no test.
		result.mark(this, Containment.INSIDE);
	}
}
