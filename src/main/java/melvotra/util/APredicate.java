package melvotra.util;

import java.io.Serializable;
import java.util.function.Predicate;

/**
 * Serializable base of the combinable predicates: combining one gives the named forms of {@link Predicates}
 * (And, Or, Negate), which compare equal when they combine equal predicates.
 *
 * @param <T> base object class
 */
public abstract class APredicate<T> implements Predicate<T>, Serializable
{
    private static final long serialVersionUID = 1L;

    @Override
    public Predicate<T> and(Predicate<? super T> other)
    {
        // Named classes instead of the default lambdas, so the result stays serializable and
        // compares equal to the same combination.
        return new Predicates.And<>(this, other);
    }

    @Override
    public Predicate<T> or(Predicate<? super T> other)
    {
        return new Predicates.Or<>(this, other);
    }

    @Override
    public Predicate<T> negate()
    {
        return new Predicates.Negate<>(this);
    }
}
