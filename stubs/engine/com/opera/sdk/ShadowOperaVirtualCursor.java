/*
 * Stand-in for the browser engine's native library (a host that is not rebuilt here): Robolectric
 * serves the native methods of com.opera.sdk from these shadows. They keep handles and state and
 * call back the @CalledByNative methods as the engine would; no renderer, no network.
 */
package com.opera.sdk;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The engine's cursor image: a plain square, its hotspot at the top left corner. */
@Implements(value = OperaVirtualCursor.class, isInAndroidSdk = false)
public class ShadowOperaVirtualCursor {
    @Implementation
    protected static Bitmap nativeCreateBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.YELLOW);
        return bitmap;
    }

    @Implementation
    protected static int nativeGetHotspotX() {
        return 0;
    }

    @Implementation
    protected static int nativeGetHotspotY() {
        return 0;
    }
}
