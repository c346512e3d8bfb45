/*
 * Tests the Predicates combinators: and/or over two or more predicates, shortcuts when a constant
 * predicate is involved, and equality of combined forms that ignores operand order. It also covers
 * negation and caches that call the base predicate once per value, in a plain and a parallel form.
 */
package melvotra.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

class PredicateCombinatorsTest
{
    /** a named, comparable predicate */
    static class Over extends APredicate<Integer>
    {
        private static final long serialVersionUID = 1L;
        final int d_limit;
        Over(int limit) { d_limit = limit; }
        @Override public boolean test(Integer t) { return t > d_limit; }
        @Override public boolean equals(Object obj) { return obj instanceof Over && ((Over) obj).d_limit == d_limit; }
        @Override public int hashCode() { return d_limit; }
    }

    @Test
    void combinesTwoAndMany()
    {
        Predicate<Integer> over2 = new Over(2), over5 = new Over(5), even = i -> i % 2 == 0;
        // 4 passes both parts, 2 fails the over-2 part and 3 fails the evenness part.
        Predicate<Integer> and = Predicates.and(over2, even);
        assertTrue(and.test(4));
        assertFalse(and.test(2));
        assertFalse(and.test(3));
        Predicate<Integer> or = Predicates.or(over5, even);
        assertTrue(or.test(2));
        assertTrue(or.test(7));
        assertFalse(or.test(3));
        // Three operands give a MultiAnd: 6 passes all three, while 3 fails.
        Predicate<Integer> all = Predicates.and(over2, even, new Over(3));
        assertTrue(all instanceof Predicates.MultiAnd);
        assertTrue(all.test(6));
        assertFalse(all.test(4 - 1));
        Predicate<Integer> any = Predicates.or(new Over(10), even, i -> i == 3);
        assertTrue(any instanceof Predicates.MultiOr);
        assertTrue(any.test(3));
        assertTrue(any.test(11));
        assertFalse(any.test(5));
        // An empty or is false and an empty and is true, and a single operand comes back
        // unchanged.
        assertFalse(Predicates.<Integer>or().test(1));
        assertTrue(Predicates.<Integer>and().test(1));
        assertSame(over2, Predicates.and(over2));
    }

    @Test
    void constantsShortCut()
    {
        Predicate<Integer> over2 = new Over(2);
        // alwaysTrue drops out of an and, alwaysFalse takes it over, and or mirrors this.
        // always(true) is the shared constant, and negating it gives alwaysFalse. The one-argument
        // forms recognise the constants, and over2 is not recognised as always false.
        assertSame(over2, Predicates.and(over2, Predicates.alwaysTrue()));
        assertSame(Predicates.alwaysFalse(), Predicates.and(over2, Predicates.alwaysFalse()));
        assertSame(Predicates.alwaysTrue(), Predicates.or(over2, Predicates.alwaysTrue()));
        assertSame(over2, Predicates.or(over2, Predicates.alwaysFalse()));
        assertSame(over2, Predicates.and(Predicates.alwaysTrue(), over2));
        assertSame(Predicates.alwaysTrue(), Predicates.always(true));
        assertSame(Predicates.alwaysFalse(), Predicates.<Integer>alwaysTrue().negate());
        assertTrue(Predicates.alwaysTrue(Predicates.always(true)));
        assertFalse(Predicates.alwaysFalse(over2));
    }

    @Test
    void combinedFormsCompareByTheirParts()
    {
        Predicate<Integer> a = new Over(1), b = new Over(2), c = new Over(3);
        // Equality uses the parts, not their order or identity, and relies on Over.equals. An and
        // and an or with the same parts differ, as do sets differing in one part.
        assertEquals(Predicates.and(a, b), Predicates.and(new Over(2), new Over(1)));
        assertEquals(Predicates.and(a, b).hashCode(), Predicates.and(b, a).hashCode());
        assertNotEquals(Predicates.and(a, b), Predicates.or(a, b));
        assertEquals(Predicates.or(a, b), Predicates.or(b, a));
        assertEquals(Predicates.and(a, b, c), Predicates.and(c, a, b));
        assertEquals(Predicates.or(a, b, c).hashCode(), Predicates.or(c, b, a).hashCode());
        assertNotEquals(Predicates.or(a, b, c), Predicates.or(a, b, new Over(4)));

        // Negating an Over yields a Negate that equals another negation of an equal Over, and
        // negating it again returns the same object.
        Predicate<Integer> not = a.negate();
        assertTrue(not instanceof Predicates.Negate);
        assertEquals(not, new Over(1).negate());
        assertTrue(not.test(1));
        assertSame(a, not.negate());
    }

    @Test
    void cachesCallTheBaseOncePerValue()
    {
        // Both cache kinds go through identical checks. calls counts base invocations per
        // argument, so each value must be computed once despite being tested twice. A fresh cache
        // over the same base compares equal.
        for (boolean parallel : new boolean[] { false, true })
        {
            Map<Integer, Integer> calls = new HashMap<>();
            Predicate<Integer> base = i -> { calls.merge(i, 1, Integer::sum); return i > 0; };
            Predicate<Integer> cached = parallel ? Predicates.parallelCache(base) : Predicates.cache(base);
            assertTrue(cached.test(1));
            assertTrue(cached.test(1));
            assertFalse(cached.test(-1));
            assertFalse(cached.test(-1));
            assertEquals(Map.of(1, 1, -1, 1), calls);
            assertEquals(cached, parallel ? Predicates.parallelCache(base) : Predicates.cache(base));
        }
        // Caching a constant returns the constant itself.
        assertSame(Predicates.alwaysTrue(), Predicates.cache(Predicates.alwaysTrue()));
    }
}
