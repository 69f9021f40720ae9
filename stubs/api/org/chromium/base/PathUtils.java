/*
 * Stand-in for the browser engine's Java API (the engine is a host that is not rebuilt here):
 * only the members that com.opera.sdk calls, keeping state plainly; no renderer, no network.
 */
package org.chromium.base;

/** Keeps the suffix of the engine's private data directory. */
public abstract class PathUtils {
    private static String sDataDirectorySuffix;

    public static void setPrivateDataDirectorySuffix(String suffix) {
        sDataDirectorySuffix = suffix;
    }
}
