/*
 * Stand-in for the browser engine's Java API (the engine is a host that is not rebuilt here):
 * only the members that com.opera.sdk calls, keeping state plainly; no renderer, no network.
 */
package org.chromium.base;

import java.util.concurrent.atomic.AtomicLong;

/** Hands out the non-zero handles that stand for the engine's native objects. */
public final class NativeHandles {
    private static final AtomicLong sNext = new AtomicLong(0x1000);

    private NativeHandles() {
    }

    public static long next() {
        return sNext.getAndIncrement();
    }
}
