package com.opera.sdk;

/**
 * Represents an internal Java object that manages a completion callback for a JavaScript event.
 */
public abstract class OperaJsResult {
    /**
     * Confirms the Javascript message box.
     */
    public abstract void confirm();

    /**
     * Cancels the Javascript message box.
     */
    public abstract void cancel();
}
