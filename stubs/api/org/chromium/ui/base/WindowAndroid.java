/*
 * Stand-in for the browser engine's Java API (the engine is a host that is not rebuilt here):
 * only the members that com.opera.sdk calls, keeping state plainly; no renderer, no network.
 */
package org.chromium.ui.base;

import android.content.Context;

import org.chromium.base.NativeHandles;

/** The window that content views draw into, reached from native code through its handle. */
public class WindowAndroid {
    private long mNativePointer = NativeHandles.next();

    public WindowAndroid(Context context) {
    }

    public long getNativePointer() {
        return mNativePointer;
    }

    public void destroy() {
        mNativePointer = 0;
    }
}
