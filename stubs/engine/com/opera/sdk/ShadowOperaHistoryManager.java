/*
 * Stand-in for the browser engine's native library (a host that is not rebuilt here): Robolectric
 * serves the native methods of com.opera.sdk from these shadows. They keep handles and state and
 * call back the @CalledByNative methods as the engine would; no renderer, no network.
 */
package com.opera.sdk;

import java.util.HashMap;
import java.util.Map;

import org.chromium.base.NativeHandles;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The engine's history manager: its handle leads back to the Java manager. */
@Implements(value = OperaHistoryManager.class, isInAndroidSdk = false)
public class ShadowOperaHistoryManager {
    static final Map<Long, OperaHistoryManager> sManagers = new HashMap<>();

    @Implementation
    protected static long nativeInitHistoryManager(OperaHistoryManager manager) {
        long handle = NativeHandles.next();
        sManagers.put(handle, manager);
        return handle;
    }

    public static OperaHistoryManager manager(long handle) {
        return sManagers.get(handle);
    }
}
