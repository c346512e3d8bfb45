package melvotra.geometry.objs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import melvotra.geometry.objs.transform.TransformInfo;

/**
 * The transforms a geometry takes without changing what it is.
 */
public interface IDOF {
	/** every transform */
	public static final IDOF FREE = ti -> true;

	public boolean accepts(TransformInfo ti);

	/** the transforms that all of the dofs accept */
	public static IDOF group(Collection<IDOF> dofs) {
		List<IDOF> list = new ArrayList<>(dofs);
		// If every dof is FREE, the result is FREE itself, and an empty collection also gives
		// FREE. The list is copied, so later changes to dofs do not alter the result.
		return list.stream().allMatch(dof -> dof == FREE) ? FREE : ti -> list.stream().allMatch(dof -> dof.accepts(ti));
	}
}
