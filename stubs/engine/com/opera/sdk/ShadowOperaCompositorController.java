/*
 * Stand-in for the browser engine's native library (a host that is not rebuilt here): Robolectric
 * serves the native methods of com.opera.sdk from these shadows. They keep handles and state and
 * call back the @CalledByNative methods as the engine would; no renderer, no network.
 */
package com.opera.sdk;

import android.view.Surface;

import org.chromium.base.NativeHandles;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The native compositor: the surface it draws to. With no renderer, its layers are not kept. */
@Implements(value = OperaCompositorController.class, isInAndroidSdk = false)
public class ShadowOperaCompositorController {
    private Surface surface;

    @Implementation
    protected long nativeInit(long windowAndroid) {
        return NativeHandles.next();
    }

    @Implementation
    protected void nativeDispose(long nativeCompositorController) {
        surface = null;
    }

    @Implementation
    protected void nativeSetSurface(long nativeCompositorController, Surface surface, int format, int width, int height) {
        this.surface = surface;
    }

    public Surface getSurface() {
        return surface;
    }
}
