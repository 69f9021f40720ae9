/*
 * Stand-in for the browser engine's Java API (the engine is a host that is not rebuilt here):
 * only the members that com.opera.sdk calls, keeping state plainly; no renderer, no network.
 */
package org.chromium.base.library_loader;

/** Loads the engine's native library once. */
public class LibraryLoader {
    /** The stand-in's native side is served in Java, so there is nothing to load. */
    public static void ensureInitialized() {
    }
}
