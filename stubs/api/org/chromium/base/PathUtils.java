/*
 * Stand-in for the browser engine's Java API (the engine is a host that is not rebuilt here):
 * only the members that com.opera.sdk calls, keeping state plainly; no renderer, no network.
 */
package org.chromium.base;

/** The engine's private data directory; the stand-in engine writes no data. */
public abstract class PathUtils {
    public static void setPrivateDataDirectorySuffix(String suffix) {
    }
}
