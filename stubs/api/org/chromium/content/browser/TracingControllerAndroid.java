/*
 * Stand-in for the browser engine's Java API (the engine is a host that is not rebuilt here):
 * only the members that com.opera.sdk calls, keeping state plainly; no renderer, no network.
 */
package org.chromium.content.browser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/** Starts and stops tracing on broadcasts; the stand-in keeps only whether it is tracing. */
public class TracingControllerAndroid {
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mTracing = intent.getAction().endsWith(".GPU_PROFILER_START");
        }
    };
    private final String mActionPrefix;
    private boolean mTracing;

    public TracingControllerAndroid(Context context) {
        mActionPrefix = context.getPackageName();
    }

    public void registerReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(mActionPrefix + ".GPU_PROFILER_START");
        filter.addAction(mActionPrefix + ".GPU_PROFILER_STOP");
        context.registerReceiver(mReceiver, filter);
    }
}
