/*
 * Stand-in for the browser engine's native library (a host that is not rebuilt here): Robolectric
 * serves the native methods of com.opera.sdk from these shadows. They keep handles and state and
 * call back the @CalledByNative methods as the engine would; no renderer, no network.
 */
package com.opera.sdk;

import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

import org.chromium.base.NativeHandles;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The native compositor: the attached layers, bottom first, and the surface it draws to. */
@Implements(value = OperaCompositorController.class, isInAndroidSdk = false)
public class ShadowOperaCompositorController {
    private final List<Long> layers = new ArrayList<>();
    private Surface surface;

    @Implementation
    protected long nativeInit(long windowAndroid) {
        return NativeHandles.next();
    }

    @Implementation
    protected void nativeDispose(long nativeCompositorController) {
        layers.clear();
        surface = null;
    }

    @Implementation
    protected void nativeAttachLayer(long nativeCompositorController, long layer) {
        layers.add(layer);
    }

    @Implementation
    protected void nativeDetachLayer(long nativeCompositorController, long layer) {
        layers.remove(layer);
    }

    @Implementation
    protected void nativeStackLayerAtTop(long nativeCompositorController, long layer) {
        layers.remove(layer);
        layers.add(layer);
    }

    @Implementation
    protected void nativeStackLayerAtBottom(long nativeCompositorController, long layer) {
        layers.remove(layer);
        layers.add(0, layer);
    }

    @Implementation
    protected void nativeStackLayerAbove(long nativeCompositorController, long layer, long anchor) {
        layers.remove(layer);
        layers.add(layers.indexOf(anchor) + 1, layer);
    }

    @Implementation
    protected void nativeStackLayerBelow(long nativeCompositorController, long layer, long anchor) {
        layers.remove(layer);
        layers.add(layers.indexOf(anchor), layer);
    }

    @Implementation
    protected void nativeSetSurface(long nativeCompositorController, Surface surface, int format, int width, int height) {
        this.surface = surface;
    }


    public Surface getSurface() {
        return surface;
    }
}
