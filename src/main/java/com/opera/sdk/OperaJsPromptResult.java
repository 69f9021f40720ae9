package com.opera.sdk;

/**
 * Represents an internal Java object that manages a completion callback for a JavaScript prompt event.
 */
public abstract class OperaJsPromptResult {
    /**
     * Confirms the Javascript message box and user input
     * @param response User input
     */
    public abstract void confirm(String response);

    /**
     * Cancels the Javascript message box.
     */
    public abstract void cancel();
}
