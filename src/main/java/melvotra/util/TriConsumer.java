package melvotra.util;

/**
 * An operation on three values that returns nothing.
 */
@FunctionalInterface
public interface TriConsumer<A, B, C>
{
    /**
     * run the operation
     */
    public void accept(A a, B b, C c);
}
