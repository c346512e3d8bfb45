package melvotra.geometry.objs;

import melvotra.geometry.objs.transform.TransformInfo;

/**
 * The parts that faces share: a face is one face primitive (type bit 1) and an open shell.
 */
public abstract class AFace implements IFace {
	private static final long serialVersionUID = 1L;

	@Override
	public boolean isAxisAlignedBlock(TransformInfo parentXform) {
		return false;
	}

	@Override
	public boolean isShell() {
		return true;
	}

	@Override
	public int getNumPrims(int types) {
		// Bit 1 of types asks for face primitives: types 3 counts this face as 1, types 2 counts
		// it as 0.
		return (types & 1) != 0 ? 1 : 0;
	}
}
