/*
 * Stand-in for the browser engine's native library (a host that is not rebuilt here): Robolectric
 * serves the native methods of com.opera.sdk from these shadows. They keep handles and state and
 * call back the @CalledByNative methods as the engine would; no renderer, no network.
 */
package com.opera.sdk;

import android.graphics.Color;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

import org.chromium.base.NativeHandles;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** One settings record per handle, as the engine keeps them for a content view. */
@Implements(value = OperaContentSettings.class, isInAndroidSdk = false)
public class ShadowOperaContentSettings {
    private static final class Settings {
        final String defaultUserAgent = "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL
                + " Build/" + Build.ID + ") AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";
        boolean spatialNavigation;
        String userAgentOverride = "";
        int backgroundColor = Color.WHITE;
        int textColor = Color.BLACK;
        boolean windowCloseCallback;
    }

    private static final Map<Long, Settings> sSettings = new HashMap<>();

    private static Settings of(long handle) {
        return sSettings.get(handle);
    }

    @Implementation
    protected static long nativeInit(long nativeContentView) {
        long handle = NativeHandles.next();
        sSettings.put(handle, new Settings());
        return handle;
    }

    @Implementation
    protected void nativeDestroy(long handle) {
        sSettings.remove(handle);
    }

    @Implementation
    protected boolean nativeGetSpatialNavigationEnabled(long handle) {
        return of(handle).spatialNavigation;
    }

    @Implementation
    protected void nativeSetSpatialNavigationEnabled(long handle, boolean enabled) {
        of(handle).spatialNavigation = enabled;
    }

    @Implementation
    protected String nativeGetUserAgentOverride(long handle) {
        return of(handle).userAgentOverride;
    }

    @Implementation
    protected void nativeSetUserAgentOverride(long handle, String userAgent) {
        of(handle).userAgentOverride = userAgent;
    }

    @Implementation
    protected String nativeGetDefaultUserAgent(long handle) {
        return of(handle).defaultUserAgent;
    }

    @Implementation
    protected int nativeGetDefaultBackgroundColor(long handle) {
        return of(handle).backgroundColor;
    }

    @Implementation
    protected void nativeSetDefaultBackgroundColor(long handle, int color) {
        of(handle).backgroundColor = color;
    }

    @Implementation
    protected int nativeGetDefaultTextColor(long handle) {
        return of(handle).textColor;
    }

    @Implementation
    protected void nativeSetDefaultTextColor(long handle, int color) {
        of(handle).textColor = color;
    }

    @Implementation
    protected boolean nativeGetWindowCloseCallbackEnabled(long handle) {
        return of(handle).windowCloseCallback;
    }

    @Implementation
    protected void nativeSetWindowCloseCallbackEnabled(long handle, boolean enabled) {
        of(handle).windowCloseCallback = enabled;
    }
}
