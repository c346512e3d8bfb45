package melvotra.geometry.objs;

/**
 * A curve evaluated directly from its parameter t.
 */
public interface IParametricCurve extends ICurve {
}
