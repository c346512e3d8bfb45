/*
 * Checks that SequentialIDGenerator counts up from its start: built with 10, its first two next
 * calls return 11, then 12.
 */
package melvotra.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SequentialIdsTest
{
    @Test
    void idsFollowTheStart()
    {
        SequentialIDGenerator ids = new SequentialIDGenerator(10);
        assertEquals(11, ids.next());
        assertEquals(12, ids.next());
    }
}
