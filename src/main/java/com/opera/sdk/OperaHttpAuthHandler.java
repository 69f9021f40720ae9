package com.opera.sdk;

import org.chromium.base.CalledByNative;
import org.chromium.base.JNINamespace;
import org.chromium.base.ThreadUtils;

/**
 * Represents an internal Java object that manages a response to an HTTP authentication request.
 * The engine creates it and the app answers through proceed() or cancel().
 */
@JNINamespace("opera::android")
public class OperaHttpAuthHandler {
    private final long nativeHttpAuthHandler;

    private OperaHttpAuthHandler(long nativeHttpAuthHandler) {
        this.nativeHttpAuthHandler = nativeHttpAuthHandler;
    }

    @CalledByNative
    private static OperaHttpAuthHandler create(long nativeHttpAuthHandler) {
        return new OperaHttpAuthHandler(nativeHttpAuthHandler);
    }

    /**
     * Resumes the request with the given credentials.
     * @param username The user name.
     * @param password The password.
     */
    public void proceed(final String username, final String password) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                nativeProceed(nativeHttpAuthHandler, username, password);
            }
        });
    }

    /**
     * Cancels the request.
     */
    public void cancel() {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                nativeCancel(nativeHttpAuthHandler);
            }
        });
    }

    private static native void nativeProceed(long nativeHttpAuthHandler, String username, String password);
    private static native void nativeCancel(long nativeHttpAuthHandler);
}
