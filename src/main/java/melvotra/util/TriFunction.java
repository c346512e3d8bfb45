package melvotra.util;

/**
 * A function of three values.
 */
@FunctionalInterface
public interface TriFunction<A, B, C, R>
{
    /**
     * @return the result for these values
     */
    public R apply(A a, B b, C c);
}
