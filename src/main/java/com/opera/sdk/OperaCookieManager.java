package com.opera.sdk;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;

import org.chromium.base.CalledByNative;
import org.chromium.base.JNINamespace;

@JNINamespace("opera::android")
public final class OperaCookieManager {
    private static native void nativeRemoveSessionCookies(CookieCallback<Boolean> callback);
    private static native void nativeRemoveAllCookie();
    private static native void nativeFlushCookieStore();
    private static native void nativeSetCookie(String url, String value);
    private static native String nativeGetCookie(String url);

    private static OperaCookieManager instance;

    private OperaCookieManager() {
    }

    /**
     * This is a synchronized lazy singleton. The initialization check runs on every call, not only
     * the first.
     */
    public static synchronized OperaCookieManager getInstance() {
        Opera.getInstance().throwIfNotInitialized();
        if(instance == null) {
            instance = new OperaCookieManager();
        }
        return instance;
    }

    public String getCookie(String url) {
        String rv = nativeGetCookie(url);

        // Treat a missing or blank cookie string as no cookie.
        if (rv == null || rv.trim().isEmpty()) {
            rv = null;
        }
        return rv;
    }

    public void setCookie(String url, String value) {
        nativeSetCookie(url, value);
    }

    public void removeAllCookie() {
        nativeRemoveAllCookie();
    }

    public void removeSessionCookies(final ValueCallback<Boolean> callback) {
        // The callback is wrapped on the calling thread, so results come back to this thread's
        // Looper. A null callback passes null to native and needs no Looper.
        try {
            nativeRemoveSessionCookies(CookieCallback.convert(callback));
        } catch (IllegalStateException e) {
            // Rethrown with a message naming the public method the caller actually used.
            throw new IllegalStateException("removeSessionCookies must be called on a thread with a running Looper.");
        }
    }

    public void flushCookieStore() {
        nativeFlushCookieStore();
    }

    /**
     * Helper class to create and call a value callback on its owning thread.
     */
    private static class CookieCallback<T> {
        ValueCallback<T> callback;
        Handler handler;

        public CookieCallback(ValueCallback<T> callback, Handler handler) {
            this.callback = callback;
            this.handler = handler;
        }

        /**
         * Helper method to create a CookieCallback object. Underlying ValueCallback is
         * called on the current thread's Looper.
         * @param callback an Android ValueCallback.
         * @return newly created CookieCallback object, or null if callback is null.
         * @throws IllegalStateException if the current thread has no Looper.
         */
        public static <T> CookieCallback<T> convert(ValueCallback<T> callback) {
            if (callback == null) return null;
            Looper looper = Looper.myLooper();
            if (looper == null) throw new IllegalStateException("CookieCallback.convert should be called on a thread with a running Looper.");
            // new Handler() binds to the current thread's Looper. That is the thread the value is
            // later posted to.
            return new CookieCallback<T>(callback, new Handler());
        }

        public void dispatchValue(final T value) {
            // The value is posted rather than called directly, so it always arrives on the owning
            // thread, whatever thread native calls from.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onReceiveValue(value);
                }
            });
        }
    }

    @CalledByNative
    private static void invokeBooleanCookieCallback(CookieCallback<Boolean> callback, boolean value) {
        // Dereferences callback, so native must only call this for a non-null callback.
        callback.dispatchValue(value);
    }
}
