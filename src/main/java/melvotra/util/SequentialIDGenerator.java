/*
 * Hands out increasing long IDs from a single counter that is kept across serialization.
 */
package melvotra.util;

import java.io.Serializable;

/**
 * Generate unique Longs sequentially
 * 
 */
public class SequentialIDGenerator implements Serializable {
    static final long serialVersionUID = 1L;

    private long nextId;

    public SequentialIDGenerator(long startingId) {
        nextId = startingId;
    }

    public long next() {
        // Pre-increment skips the starting value: starting at 0, the first call returns 1.
        return ++nextId;
    }
}
