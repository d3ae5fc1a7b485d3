/*
 * A process-wide counter: the first call gives 1, then 2, and the atomic increment keeps
 * concurrent callers from sharing a number.
 */
package com.dorvavex.kubarmu;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out numbers that differ for the life of the process, such as PendingIntent request codes.
 */
final class UniqueIds {
    private static final AtomicInteger last = new AtomicInteger();

    private UniqueIds() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
