/*
 * Stand-in for the browser engine's native library (a host that is not rebuilt here): Robolectric
 * serves the native methods of com.opera.sdk from these shadows. They keep handles and state and
 * call back the @CalledByNative methods as the engine would; no renderer, no network.
 */
package com.opera.sdk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Keeps the app's answer to an authentication request against the engine's handle. */
@Implements(value = OperaHttpAuthHandler.class, isInAndroidSdk = false)
public class ShadowOperaHttpAuthHandler {
    @Implementation
    protected static void nativeProceed(long handle, String username, String password) {
        StandInEngine.answer(handle, true, username, password);
    }

    @Implementation
    protected static void nativeCancel(long handle) {
        StandInEngine.answer(handle, false);
    }
}
