/*
 * Exposes settings for one content view (spatial navigation, user agent override, default user
 * agent, default background and text colors, and a window-close callback flag) through getters and
 * setters that forward to a native object. That object is created from the OperaContentView's
 * native handle. Nothing is cached in Java, so each call reads or writes native state directly.
 * Every getter and setter checks the handle first, so after dispose each one throws
 * IllegalStateException; isDisposed lets callers test for this without an exception.
 */
package com.opera.sdk;

import org.chromium.base.JNINamespace;

@JNINamespace("opera::android")
final class OperaContentSettings {

    public boolean isSpatialNavigationEnabled() {
        checkNotDisposed();
        return nativeGetSpatialNavigationEnabled(nativePointer);
    }

    public void setSpatialNavigationEnabled(boolean enabled) {
        checkNotDisposed();
        nativeSetSpatialNavigationEnabled(nativePointer, enabled);
    }

    public String getUserAgentOverride() {
        checkNotDisposed();
        return nativeGetUserAgentOverride(nativePointer);
    }

    public void setUserAgentOverride(String userAgent) {
        checkNotDisposed();
        nativeSetUserAgentOverride(nativePointer, userAgent);
    }

    public String getDefaultUserAgent() {
        checkNotDisposed();
        return nativeGetDefaultUserAgent(nativePointer);
    }

    public int getDefaultBackgroundColor() {
        checkNotDisposed();
        return nativeGetDefaultBackgroundColor(nativePointer);
    }

    public void setDefaultBackgroundColor(int backgroundColor) {
        checkNotDisposed();
        nativeSetDefaultBackgroundColor(nativePointer, backgroundColor);
    }

    public int getDefaultTextColor() {
        checkNotDisposed();
        return nativeGetDefaultTextColor(nativePointer);
    }

    public void setDefaultTextColor(int textColor) {
        checkNotDisposed();
        nativeSetDefaultTextColor(nativePointer, textColor);
    }

    public boolean getWindowCloseCallbackEnabled() {
        checkNotDisposed();
        return nativeGetWindowCloseCallbackEnabled(nativePointer);
    }

    public void setWindowCloseCallbackEnabled(boolean enabled) {
        checkNotDisposed();
        nativeSetWindowCloseCallbackEnabled(nativePointer, enabled);
    }

    /**
     * The field initializer at the bottom of the class runs before this body, and nativeInit then
     * overwrites the zero with the native handle.
     */
    public OperaContentSettings(OperaContentView contentView) {
        this.nativePointer = nativeInit(contentView.getNativeContentView());
    }

    /**
     * Deliberately skips checkNotDisposed, so it can still be called after dispose.
     */
    public boolean isDisposed() {
        return (nativePointer == 0);
    }

    /**
     * Calling dispose a second time throws rather than passing a zero handle to nativeDestroy.
     */
    public void dispose() {
        checkNotDisposed();
        nativeDestroy(nativePointer);
        nativePointer = 0;
    }

    private void checkNotDisposed() {
        if (isDisposed())
            throw new IllegalStateException("OperaContentSettings disposed");
    }

    // Native interface
    private static native long nativeInit(long nativeContentView);
    /**
     * Unlike nativeInit, which is static because it runs before the handle exists, this and the
     * remaining natives are instance methods that take the stored handle.
     */
    private native void nativeDestroy(long nativePtr);
    private native boolean nativeGetSpatialNavigationEnabled(long nativePtr);
    private native void nativeSetSpatialNavigationEnabled(long nativePtr, boolean enabled);
    private native String nativeGetUserAgentOverride(long nativePtr);
    private native void nativeSetUserAgentOverride(long nativePtr, String userAgent);
    private native String nativeGetDefaultUserAgent(long nativePtr);
    private native int nativeGetDefaultBackgroundColor(long nativePtr);
    private native void nativeSetDefaultBackgroundColor(long nativePtr, int backgroundColor);
    private native int nativeGetDefaultTextColor(long nativePtr);
    private native void nativeSetDefaultTextColor(long nativePtr, int textColor);
    private native boolean nativeGetWindowCloseCallbackEnabled(long nativePtr);
    private native void nativeSetWindowCloseCallbackEnabled(long nativePtr, boolean enabled);

    /**
     * Zero before nativeInit returns and again after dispose; checkNotDisposed relies on this
     * value.
     */
    private long nativePointer = 0;
}
