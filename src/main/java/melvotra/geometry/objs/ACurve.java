package melvotra.geometry.objs;

import melvotra.geometry.objs.transform.TransformInfo;

/**
 * The parts that curves share: a curve is one curve primitive (type bit 2), open unless it says otherwise.
 */
public abstract class ACurve implements ICurve {
	private static final long serialVersionUID = 1L;

	@Override
	public boolean isClosed() {
		return false;
	}

	@Override
	public boolean isAxisAlignedBlock(TransformInfo parentXform) {
		return false;
	}

	@Override
	public boolean isShell() {
		return false;
	}

	@Override
	public int getNumPrims(int types) {
		// Bit 2 of types asks for curve primitives: types 3 counts this curve as 1, types 1 counts
		// it as 0.
		return (types & 2) != 0 ? 1 : 0;
	}
}
