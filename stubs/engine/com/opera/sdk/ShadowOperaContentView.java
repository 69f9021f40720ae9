/*
 * Stand-in for the browser engine's native library (a host that is not rebuilt here): Robolectric
 * serves the native methods of com.opera.sdk from these shadows. They keep handles and state and
 * call back the @CalledByNative methods as the engine would; no renderer, no network.
 */
package com.opera.sdk;

import android.net.Uri;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import org.chromium.content.browser.WebContentsImpl;
import org.chromium.net.AndroidPrivateKey;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The native side of a content view: its web contents, its layer and the answers it is given. */
@Implements(value = OperaContentView.class, isInAndroidSdk = false)
public class ShadowOperaContentView {
    /** Key codes that reached the engine, in order. */
    public static final List<Integer> keyCodes = new ArrayList<>();

    @Implementation
    protected static long nativeCreateWebContents(OperaContentView caller, long nativeManager, int initialWidth, int initialHeight) {
        long handle = WebContentsImpl.create();
        register(caller, nativeManager, handle);
        return handle;
    }

    @Implementation
    protected static void nativeCreateOperaContentView(OperaContentView caller, long nativeManager, long nativeWebContents) {
        register(caller, nativeManager, nativeWebContents);
    }

    private static void register(OperaContentView view, long nativeManager, long handle) {
        StandInEngine.views.put(handle, view);
        StandInEngine.managerOfView.put(handle, StandInEngine.managers.get(nativeManager));
    }

    /** Hands the view back to its manager, as the engine does when the contents go. */
    @Implementation
    protected static void nativeDisposeWebContents(long nativeOperaContentView) {
        OperaContentView view = StandInEngine.views.remove(nativeOperaContentView);
        OperaContentViewManager manager = StandInEngine.managerOfView.remove(nativeOperaContentView);
        WebContentsImpl.destroy(nativeOperaContentView);
        StandInEngine.call(manager, "removeView", ClassParameter.from(OperaContentView.class, view));
    }

    @Implementation
    protected static void nativeUpdateLayerBackgroundColor(long layer, int backgroundColor) {
        StandInEngine.layer(layer).backgroundColor = backgroundColor;
    }

    @Implementation
    protected static void nativeUpdateLayerBounds(long layer, int x, int y, int width, int height) {
        StandInEngine.Layer l = StandInEngine.layer(layer);
        l.x = x;
        l.y = y;
        l.width = width;
        l.height = height;
    }

    @Implementation
    protected static void nativeUpdateLayerScale(long layer, float x, float y) {
        StandInEngine.layer(layer).scaleX = x;
        StandInEngine.layer(layer).scaleY = y;
    }

    @Implementation
    protected static void nativeUpdateLayerVisibility(long layer, boolean visible) {
        StandInEngine.layer(layer).visible = visible;
    }

    @Implementation
    protected static void nativePause(long layer) {
        StandInEngine.layer(layer).paused = true;
    }

    @Implementation
    protected static void nativeResume(long layer) {
        StandInEngine.layer(layer).paused = false;
    }

    /** A URL with no scheme is taken as http. */
    @Implementation
    protected static String nativeFixupUrl(String url, String target) {
        return Uri.parse(url).getScheme() == null ? "http://" + url : url;
    }

    /** With no network there is no cache to clear. */
    @Implementation
    protected static void nativeClearCache(boolean includeDiskFiles) {
    }

    @Implementation
    protected static boolean nativeShouldOverrideKeyEvent(long view, KeyEvent event, int action, int modifiers, long timestamp, int keyCode, boolean isSystemKey, int unicodeChar) {
        keyCodes.add(keyCode);
        return false;
    }

    /** No connection was made, so there is no certificate. */
    @Implementation
    protected static byte[] nativeGetCertificate(long view) {
        return null;
    }

    @Implementation
    protected static byte[][] nativeGetCertificateChain(long view) {
        return null;
    }

    @Implementation
    protected static void nativeRunJavaScriptConfirmOrAlertCallback(boolean ok, long callbackId) {
        StandInEngine.answer(callbackId, ok);
    }

    @Implementation
    protected static void nativeRunJavaScriptPromptCallback(boolean ok, String result, long callbackId) {
        StandInEngine.answer(callbackId, ok, result);
    }

    @Implementation
    protected static void nativeRunAllowSslErrorCallback(long view, long callback, boolean proceed) {
        StandInEngine.answer(callback, proceed);
    }

    @Implementation
    protected static void nativeRunCertificateSelectCallback(long view, long callback, byte[][] encodedChain, AndroidPrivateKey key) {
        StandInEngine.answer(callback, encodedChain, key);
    }

    @Implementation
    protected static void nativeRunRequestQuotaPermissionCallback(long callback, boolean allow) {
        StandInEngine.answer(callback, allow);
    }
}
