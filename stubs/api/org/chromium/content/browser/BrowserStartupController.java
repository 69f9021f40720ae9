/*
 * Stand-in for the browser engine's Java API (the engine is a host that is not rebuilt here):
 * only the members that com.opera.sdk calls, keeping state plainly; no renderer, no network.
 */
package org.chromium.content.browser;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** Starts the engine's browser processes. */
public class BrowserStartupController {
    public interface StartupCallback {
        void onSuccess(boolean alreadyStarted);

        void onFailure();
    }

    private static BrowserStartupController sInstance;
    private boolean mStarted;

    public static BrowserStartupController get(Context context) {
        if (sInstance == null) {
            sInstance = new BrowserStartupController();
        }
        return sInstance;
    }

    /** Answers on the main looper, after the call returns, as the engine does. */
    public void startBrowserProcessesAsync(final StartupCallback callback, boolean singleProcess) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                boolean alreadyStarted = mStarted;
                mStarted = true;
                callback.onSuccess(alreadyStarted);
            }
        });
    }
}
