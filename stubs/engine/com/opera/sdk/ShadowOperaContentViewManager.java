/*
 * Stand-in for the browser engine's native library (a host that is not rebuilt here): Robolectric
 * serves the native methods of com.opera.sdk from these shadows. They keep handles and state and
 * call back the @CalledByNative methods as the engine would; no renderer, no network.
 */
package com.opera.sdk;

import org.chromium.base.NativeHandles;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The native side of a content view manager: its handle. */
@Implements(value = OperaContentViewManager.class, isInAndroidSdk = false)
public class ShadowOperaContentViewManager {
    @Implementation
    protected static long nativeInit(OperaContentViewManager manager) {
        long handle = NativeHandles.next();
        StandInEngine.managers.put(handle, manager);
        return handle;
    }

    @Implementation
    protected void nativeDispose(long nativeManager) {
        StandInEngine.managers.remove(nativeManager);
    }

    @Implementation
    protected void nativeViewCreated(long nativeManager, long nativeContentView) {
    }
}
