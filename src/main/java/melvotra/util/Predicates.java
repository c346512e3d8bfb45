package melvotra.util;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Utility class for Predicate
 * 
 */
public class Predicates
{
    /**
     * just everything
     * @param <T> base object class
     * @return the true predicate (always returns true)
     */
    @SuppressWarnings({ "unchecked" })
    public static final <T> Predicate<T> alwaysTrue()
    { 
        // The same shared instance is returned for every T, so the identity checks in
        // alwaysTrue(pred) and always(...) work. Keep it a single object.
        return AlwaysTrue.INSTANCE;
    }

    /**
     * just nothing
     * @param <T> base object class
     * @return the false predicate (always returns false)
     */
    @SuppressWarnings({ "unchecked" })
    public static final <T> Predicate<T> alwaysFalse()
    { 
        // The same shared instance is returned for every T. alwaysFalse(pred) relies on identity
        // comparison with it.
        return AlwaysFalse.INSTANCE;
    }

    /**
     * we like the true
     * @param <T> base object class
     * @param pred to check
     * @return is this always true?
     */
    public final static <T> boolean alwaysTrue(Predicate<T> pred)
    { return pred == alwaysTrue(); }

    /**
     * we like the false
     * @param <T> base object class
     * @param pred to check
     * @return is this always false?
     */
    public final static <T> boolean alwaysFalse(Predicate<T> pred)
    { return pred == alwaysFalse(); }

    /**
     * get a constant predicate
     * @param <T> base object class
     * @param answer the value the predicate always returns
     * @return the always-true predicate if answer is true, else the always-false predicate
     */
    public static final <T> Predicate<T> always(boolean answer) {
        if ( answer )
            return alwaysTrue();
        else
            return alwaysFalse();
    }
    
    ////////////
    // BINARY //
    ////////////
    
    /**
     * construct an or'd predicate
     * @param <T> base object class
     * @param p1 the first predicate
     * @param p2 the second predicate
     * @return a predicate that returns true if either of the inputs are true
     */
    public final static <T> Predicate<T> or(Predicate<T> p1, Predicate<? super T> p2)
    {
        // Only p2 is tested for a constant here. If p1 is a constant, p1.or folds it the same way
        // through the AlwaysTrue/AlwaysFalse overrides.
        if ( p2 == alwaysTrue() ) return alwaysTrue();
        else if ( p2 == alwaysFalse() ) return p1;
        else return p1.or(p2);
    }
    
    /**
     * construct an or'd predicate from many
     * @param <T> base object class
     * @param tests the tests to "or"
     * @return a predicate that returns true if either of the inputs are true or if any of the variadic inputs are true
     */
    @SafeVarargs
    public final static <T> Predicate<T> or(Predicate<T>... tests)
    {
        // With zero tests the result is false, the empty "or". One test is returned unchanged and
        // two reuse the folding above. Three or more go into MultiOr with no constant folding, and
        // MultiOr holds this array itself, so later writes to it change the result.
        switch ( tests.length)
        {
        case 0:
            return alwaysFalse();
        case 1:
            return tests[0];
        case 2:
            return Predicates.or(tests[0], tests[1]);
        default:
            return new MultiOr<>(tests);
        }
    }
    
    /**
     * construct an and'd predicate
     * @param <T> base object class
     * @param p1 the first predicate
     * @param p2 the second predicate
     * @return a predicate that returns true if both of the inputs are true
     */
    public final static <T> Predicate<T> and(Predicate<T> p1, Predicate<? super T> p2)
    {
        // An always-true p2 adds nothing, so p1 alone decides. An always-false p2 makes the whole
        // result false without evaluating p1.
        if ( p2 == alwaysTrue() )
            return p1;
        else if ( p2 == alwaysFalse() )
            return alwaysFalse();
        else
            return p1.and(p2);
    }
    
    /**
     * construct an and'd predicate from many
     * @param <T> base object class
     * @param tests the tests to "and"
     * @return a predicate that returns true if both of the inputs are true and if all of the variadic inputs are true
     */
    @SafeVarargs
    public final static <T> Predicate<T> and(Predicate<T>... tests)
    {
        // With zero tests the result is true, the empty "and". Three or more go into MultiAnd,
        // which keeps the caller's array as is.
        switch ( tests.length)
        {
        case 0:
            return alwaysTrue();
        case 1:
            return tests[0];
        case 2:
            return Predicates.and(tests[0], tests[1]);
        default:
            return new MultiAnd<>(tests);
        }
    }
    
    
    /**
     * Same as and(f1, f2), but both sides must have exactly type T.
     */
    @SuppressWarnings("javadoc")
    public static <T> Predicate<T> combine(Predicate<T> f1, Predicate<T> f2)
    {
        return and(f1, f2);
    }
    
    /**
     * The comparison ignores order and counts only presence. [a, a, b] equals [a, b, b] because
     * the lengths match and each element of set1 is found in set2.
     */
    protected static <T> boolean setsEqual(T[] set1, T[] set2)
    {
        if (set1.length != set2.length) return false;
        for (T obj1 : set1)
            if (!contains(set2, obj1))
                return false;
        return true;
    }
    
    /**
     * This is a linear scan with Objects.equals, so a null element matches a null obj.
     */
    protected static <T> boolean contains(T[] set, T obj)
    {
        for (T obj1 : set)
            if (Objects.equals(obj1,  obj))
                return true;
        return false;
    }
    
    /**
     * Singleton constant. or() returns itself, and() returns the other operand and negate()
     * returns the false singleton, so combining with it never allocates.
     */
    private final static class AlwaysTrue<T> implements Predicate<T>,Serializable {        
        @SuppressWarnings("javadoc")
        static final long serialVersionUID = 1L;
        /**
         * The raw type lets one instance be handed out as Predicate<T> for any T through the
         * unchecked cast in alwaysTrue().
         */
        public static final AlwaysTrue INSTANCE = new AlwaysTrue<>();
        @Override
        public final boolean test(T t) { return true; }
        @Override
        public final Predicate<T> or(Predicate<? super T> other) { return this; }
        @Override
        public final Predicate<T> and(Predicate<? super T> other) { return (Predicate<T>) other; }
        @Override
        public final Predicate<T> negate() { return AlwaysFalse.INSTANCE; }
        /**
         * A deserialized copy is replaced by INSTANCE, so the == checks still recognise it after a
         * serialization round trip.
         */
        private Object readResolve() throws ObjectStreamException {  return INSTANCE; }
    }
    
    /**
     * This mirrors AlwaysTrue: or() yields the other operand and and() yields itself.
     */
    private final static class AlwaysFalse<T> implements Predicate<T>,Serializable {
        @SuppressWarnings("javadoc")
        static final long serialVersionUID = 1L;
        public static final AlwaysFalse INSTANCE = new AlwaysFalse<>();
        @Override
        public final boolean test(T t) { return false; }
        @Override
        public final Predicate<T> or(Predicate<? super T> other) { return (Predicate<T>) other; }
        @Override
        public final Predicate<T> and(Predicate<? super T> other) { return this; }
        @Override
        public final Predicate<T> negate() { return AlwaysTrue.INSTANCE; }
        /**
         * A deserialized copy is replaced by INSTANCE, so the == checks still recognise it after a
         * serialization round trip.
         */
        private Object readResolve() throws ObjectStreamException {  return INSTANCE; }
    }

    /**
     * generic 'and' expression
     * @param <T> base object class
     */
    public final static class And<T> extends APredicate<T>
    {
        @SuppressWarnings("javadoc")
        static final long serialVersionUID = 1L;
        
        public final Predicate<T>           pred1;
        public final Predicate<? super T>   pred2;

        public And(Predicate<T> pred1, Predicate<? super T> pred2)
        {
            this.pred1 = pred1;
            this.pred2 = pred2;
        }

        @Override
        public boolean test(T t)
        {
            // This short-circuits: pred2 is not evaluated when pred1 is false.
            return pred1.test(t) && pred2.test(t);
        }
        
        @SuppressWarnings("unchecked")
        @Override
        public boolean equals(Object obj)
        {
            // Operand order is ignored, so And(a, b) equals And(b, a). The order-free sum in
            // hashCode keeps this consistent.
            return ( obj == this ) || ( ( obj instanceof And ) && ( ( ( (And) obj).pred1.equals(pred1) &&  ( (And) obj).pred2.equals(pred2) ) || ( ( (And) obj).pred1.equals(pred2) &&  ( (And) obj).pred2.equals(pred1) ) ) );
        }

        @Override
        public int hashCode()
        {
            // The sum of the operand hashes does not depend on order, matching equals. The
            // constant keeps And apart from Or over the same operands.
            return 0x2398fa32 ^ ( pred1.hashCode() + pred2.hashCode() );
        }
    }
    
    /**
     * generic 'and' expression for N predicates
     * @param <T> base object class
     */
    public static class MultiAnd<T> extends APredicate<T> implements Serializable
    {
        @SuppressWarnings("javadoc")
        static final long serialVersionUID = 1L;
        
        public Predicate<T>[] filters;
        
        /**
         * construct a filter that returns true only if all the filter criteria are true
         * @param filters
         */
        public MultiAnd(Predicate<T>... filters)
        {
            // The array is stored as passed, not copied.
            this.filters = filters;
        }
        
        @Override
        public int hashCode()
        {
            // Summing the hashes ignores order, which matches setsEqual in equals. The sum may
            // overflow, and int addition wraps.
            int hash = 0;
            for (Predicate<T> filter : filters)
                hash += filter.hashCode();
            hash ^= 0xf398fde1;
            return hash;
        }
        
        @SuppressWarnings("unchecked")
        @Override
        public boolean equals(Object obj)
        {
            return obj == this || (obj instanceof MultiAnd<?> && setsEqual(((MultiAnd<T>) obj).filters, filters));
        }
        
        @Override
        public boolean test(T o)
        {
            // Evaluation stops at the first false. An empty array gives true.
            for (Predicate<T> filter : filters)
                if (!filter.test(o))
                    return false;
            return true;
        }
    }
    
    /**
     * generic 'or' expression
     * @param <T> base object class
     */
    public final static class Or<T> extends APredicate<T>
    {
        @SuppressWarnings("javadoc")
        static final long serialVersionUID = 1L;
        
        public final Predicate<T>           pred1;
        public final Predicate<? super T>   pred2;

        public Or(Predicate<T> pred1, Predicate<? super T> pred2)
        {
            this.pred1 = pred1;
            this.pred2 = pred2;
        }

        @Override
        public boolean test(T t)
        {
            // This short-circuits: pred2 is not evaluated when pred1 is true.
            return pred1.test(t) || pred2.test(t);
        }

        @SuppressWarnings("unchecked")
        @Override
        public boolean equals(Object obj)
        {
            // Operand order is ignored, so Or(a, b) equals Or(b, a).
            return ( obj == this ) || ( ( obj instanceof Or ) && ( ( ( (Or) obj).pred1.equals(pred1) &&  ( (Or) obj).pred2.equals(pred2) ) || ( ( (Or) obj).pred1.equals(pred2) &&  ( (Or) obj).pred2.equals(pred1) ) ) );
        }

        @Override
        public int hashCode()
        {
            return 0xf328fda3 ^ ( pred1.hashCode() + pred2.hashCode() );
        }
    }
    
    /**
     * generic 'or' expression for N predicates
     * @param <T> base object class
     */
    public static class MultiOr<T> extends APredicate<T> implements Serializable
    {
        @SuppressWarnings("javadoc")
        static final long serialVersionUID = 1L;
        
        public Predicate<T>[] filters;
        
        /**
         * construct a filter that returns true if any of the filter criteria are true
         * @param filters
         */
        public MultiOr(Predicate<T>... filters)
        {
            this.filters = filters;
        }
        
        @Override
        public int hashCode()
        {
            int hash = 0;
            for (Predicate<T> filter : filters)
                hash += filter.hashCode();
            hash ^= 0x3498fe82;
            return hash;
        }
        
        @SuppressWarnings("unchecked")
        @Override
        public boolean equals(Object obj)
        {
            return obj == this || (obj instanceof MultiOr<?> && setsEqual(((MultiOr<T>) obj).filters, filters));
        }
        
        @Override
        public boolean test(T o)
        {
            // Evaluation stops at the first true. An empty array gives false.
            for (Predicate<T> filter : filters)
                if (filter.test(o))
                    return true;
            return false;
        }
    }
    
    /**
     * reverses the logic
     * @param <T> base object class
     */
    public final static class Negate<T> extends APredicate<T>
    {
        @SuppressWarnings("javadoc")
        static final long serialVersionUID = 1L;
        
        public final Predicate<T>  pred;

        public Negate(Predicate<T> pred)
        {
            this.pred = pred;
        }

        @Override
        public boolean test(T t)
        {
            return !pred.test(t);
        }
        
        @SuppressWarnings("unchecked")
        @Override
        public boolean equals(Object obj)
        {
            // Two negations are equal when they wrap equal predicates.
            return (obj == this) || (obj instanceof Negate && ((Negate<T>) obj).pred.equals(pred));
        }

        @Override
        public int hashCode()
        {
            return 0x234fe832 ^ pred.hashCode();
        }
        
        @Override
        public Predicate<T> negate()
        {
            // Negating a Negate unwraps it instead of nesting a second one.
            return pred;
        }
    }
    
    /**
     * Cache some predicate results for reuse
     * @param <T> base result class
     * @param filter to filter
     * @return the cached version of this filter
     */
    public static <T> Predicate<T> cache(Predicate<T> filter) {
        // Constants are returned as they are. Their answer never changes, and keeping the instance
        // lets alwaysTrue(...) and alwaysFalse(...) still recognise them.
        if (alwaysTrue(filter) || alwaysFalse(filter))
            return filter;
        else
            return new CachedFilter<>(filter);
    }
    
    /**
     * Cache some predicate results for reuse, using a synchronized map
     * @param <T> base result class
     * @param filter to filter
     * @return the cached version of this filter
     */
    public static <T> Predicate<T> parallelCache(Predicate<T> filter) {
        if (alwaysTrue(filter) || alwaysFalse(filter))
            return filter;
        else
            return new ParallelCachedFilter<>(filter);
    }
    
    /**
     * Memoises the result for each distinct input in a plain HashMap. Entries are never evicted,
     * and inputs must keep a stable equals and hashCode while cached.
     */
    public static class CachedFilter<T> extends APredicate<T>
    {
        @SuppressWarnings("javadoc")
        static final long serialVersionUID = 1L;
        private final Map<T, Boolean>   d_filterCache;
        private final Predicate<T>      d_baseFilter;

        protected CachedFilter(Predicate<T> baseFilter)
        {
            d_baseFilter = baseFilter;
            d_filterCache = new HashMap<>();
        }

        @Override
        public boolean test(T o)
        {
            // A missing entry reads as null. Stored values come from autoboxing a boolean and are
            // never null, so null means not yet computed.
            Boolean test = d_filterCache.get(o);
            if (test == null)
            {
                test = d_baseFilter.test(o);
                d_filterCache.put(o, test);
            }
            return test.booleanValue();
        }
        
        @SuppressWarnings("unchecked")
        @Override
        public boolean equals(Object obj)
        {
            // Equality looks only at the wrapped filter, not at what has been cached so far.
            return obj instanceof CachedFilter && ( (CachedFilter<T>) obj).d_baseFilter.equals(d_baseFilter);
        }

        @Override
        public int hashCode()
        {
            return 0x00015623 ^ d_baseFilter.hashCode();
        }
    }
    
    public static class ParallelCachedFilter<T> extends APredicate<T>
    {
        @SuppressWarnings("javadoc")
        static final long serialVersionUID = 1L;
        private final Map<T, Boolean>   d_filterCache;
        private final Predicate<T>      d_baseFilter;

        protected ParallelCachedFilter(Predicate<T> baseFilter)
        {
            d_baseFilter = baseFilter;
            // synchronizedMap locks on the map itself, so the synchronized block in test() uses
            // the same monitor as the map's own methods.
            d_filterCache = Collections.synchronizedMap(new HashMap<>());
        }

        @Override
        public boolean test(T o)
        {
            // Lookup, evaluation and store happen under one lock. The base filter runs at most
            // once per input, but all callers wait while it runs.
            synchronized (d_filterCache)
            {
                Boolean test = d_filterCache.get(o);
                if (test == null)
                {
                    test = d_baseFilter.test(o);
                    d_filterCache.put(o, test);
                }
                return test.booleanValue();
            }
        }
        
        @SuppressWarnings("unchecked")
        @Override
        public boolean equals(Object obj)
        {
            return obj instanceof ParallelCachedFilter && ( (ParallelCachedFilter<T>) obj).d_baseFilter.equals(d_baseFilter);
        }

        @Override
        public int hashCode()
        {
            return 0x239f8eae ^ d_baseFilter.hashCode();
        }
    }
}
