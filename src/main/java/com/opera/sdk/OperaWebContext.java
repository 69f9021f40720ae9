package com.opera.sdk;

/**
 * Wraps a native web contents handed to the chrome client's onCreateWindow() callback.
 */
public class OperaWebContext {
    /**
     * Native handle passed through from onCreateWindow(). Only this package can create the
     * wrapper or read the handle.
     */
    private final long nativeWebContents;

    OperaWebContext(long nativeWebContents) {
        this.nativeWebContents = nativeWebContents;
    }

    long getNativeWebContents() {
        return nativeWebContents;
    }
}
