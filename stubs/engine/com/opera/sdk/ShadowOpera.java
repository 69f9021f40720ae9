/*
 * Stand-in for the browser engine's native library (a host that is not rebuilt here): Robolectric
 * serves the native methods of com.opera.sdk from these shadows. They keep handles and state and
 * call back the @CalledByNative methods as the engine would; no renderer, no network.
 */
package com.opera.sdk;

import java.util.HashMap;
import java.util.Map;

import org.chromium.base.NativeHandles;
import org.chromium.content.browser.ContentViewStatics;
import org.chromium.content.browser.WebContentsImpl;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Engine start-up and the dynamic URL filter. */
@Implements(value = Opera.class, isInAndroidSdk = false)
public class ShadowOpera {
    private static Opera sOpera;
    /** The URL that each filtered request ends with (null for a denied one). */
    private static final Map<Long, String> sFilterAnswers = new HashMap<>();
    private static final Map<Long, String> sPendingRequests = new HashMap<>();

    @Implementation
    protected static void nativeInit(Opera opera, String operaHome, String libOperaDir) {
        sOpera = opera;
    }

    @Implementation
    protected static void nativeSetDynamicUrlFilterEnabled(boolean enabled) {
        WebContentsImpl.setUrlFilter(enabled ? new WebContentsImpl.UrlFilter() {
            @Override
            public String filter(String url) {
                long request = NativeHandles.next();
                sPendingRequests.put(request, url);
                StandInEngine.call(sOpera, "onBeforeUrlRequest",
                        ClassParameter.from(long.class, request), ClassParameter.from(String.class, url));
                sPendingRequests.remove(request);
                return sFilterAnswers.remove(request);
            }
        } : null);
    }

    @Implementation
    protected static void nativeDynamicUrlFilterAllow(long request) {
        sFilterAnswers.put(request, sPendingRequests.get(request));
    }

    @Implementation
    protected static void nativeDynamicUrlFilterDeny(long request) {
        sFilterAnswers.put(request, null);
    }

    @Implementation
    protected static void nativeDynamicUrlFilterRedirect(long request, String redirect) {
        sFilterAnswers.put(request, redirect);
    }

    /** Starts afresh, as a new process would: the engine not started. Tests and runs call it first. */
    public static void reset() {
        sOpera = null;
        sFilterAnswers.clear();
        sPendingRequests.clear();
        WebContentsImpl.setUrlFilter(null);
        ReflectionHelpers.setStaticField(Opera.class, "instance", null);
        ReflectionHelpers.setStaticField(Opera.class, "initialized", false);
        ReflectionHelpers.<java.util.Set<?>>getField(ReflectionHelpers.getStaticField(OperaViewBase.class, "sViewRegister"), "mActiveViews").clear();
        ContentViewStatics.setWebKitSharedTimersSuspended(false);
        StandInEngine.reset();
    }
}
