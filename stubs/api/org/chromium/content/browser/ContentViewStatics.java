/*
 * Stand-in for the browser engine's Java API (the engine is a host that is not rebuilt here):
 * only the members that com.opera.sdk calls, keeping state plainly; no renderer, no network.
 */
package org.chromium.content.browser;

/** Process-wide switches of the engine's content views. */
public class ContentViewStatics {
    private static boolean sTimersSuspended;

    public static void setWebKitSharedTimersSuspended(boolean suspend) {
        sTimersSuspended = suspend;
    }

    public static boolean isWebKitSharedTimersSuspended() {
        return sTimersSuspended;
    }
}
