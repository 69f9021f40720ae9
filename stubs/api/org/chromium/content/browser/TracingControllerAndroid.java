/*
 * Stand-in for the browser engine's Java API (the engine is a host that is not rebuilt here):
 * only the members that com.opera.sdk calls, keeping state plainly; no renderer, no network.
 */
package org.chromium.content.browser;

import android.content.Context;

/** Starts and stops tracing on broadcasts; the stand-in engine has no tracing. */
public class TracingControllerAndroid {
    public TracingControllerAndroid(Context context) {
    }

    public void registerReceiver(Context context) {
    }
}
