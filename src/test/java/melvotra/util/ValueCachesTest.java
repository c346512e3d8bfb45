/*
 * Tests CachedValue and SoftCachedValue, each of which holds one lazily computed value. Each
 * supplier call bumps a counter and returns "v" plus the count, so the returned strings show how
 * often the supplier ran. The tests cover caching, clearing, clone independence, and values that
 * are set directly or passed to the constructor.
 */
package melvotra.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

class ValueCachesTest
{
    @Test
    void cachedValueEvaluatesOnce()
    {
        AtomicInteger calls = new AtomicInteger();
        Supplier<String> supplier = () -> "v" + calls.incrementAndGet();
        CachedValue<String> value = new CachedValue<>();
        assertFalse(value.isCached());
        assertEquals("v1", value.get(supplier));
        assertEquals("v1", value.get(supplier));
        // The clone keeps v1 after the original is cleared and recomputed.
        CachedValue<String> copy = value.clone();
        value.clear();
        assertEquals("v2", value.get(supplier));
        assertEquals("v1", copy.get(supplier));

        // Built with null, this value's get returns that null without calling the supplier.
        CachedValue<String> empty = new CachedValue<>(null);
        assertNull(empty.get(supplier));
        empty.set("s");
        // The value is already set, so the supplier is not called and the counter stays at 2.
        empty.computeIfAbsent(supplier);
        assertEquals("s", empty.get(supplier));
        assertEquals(2, calls.get());
    }

    @Test
    void softCachedValueEvaluatesOnceAndKeepsANull()
    {
        AtomicInteger calls = new AtomicInteger();
        Supplier<String> supplier = () -> "v" + calls.incrementAndGet();
        SoftCachedValue<String> value = new SoftCachedValue<>();
        assertFalse(value.isCached());
        value.computeIfAbsent(supplier);
        assertTrue(value.isCached());
        assertEquals("v1", value.get(supplier));
        SoftCachedValue<String> copy = value.clone();
        value.clear();
        assertEquals("v2", value.get(supplier));
        assertEquals("v1", copy.get(supplier));

        // Built with null, a SoftCachedValue counts as cached, and get returns that null as is.
        SoftCachedValue<String> nothing = new SoftCachedValue<>(null);
        assertTrue(nothing.isCached());
        assertNull(nothing.get(supplier));
        // cache replaces the stored value directly, with no supplier call.
        nothing.cache("c");
        assertEquals("c", nothing.get(supplier));
        assertEquals(2, calls.get());
    }
}
