package com.opera.sdk;

/**
 * Represents an internal Java object that manages a completion callback for SSL errors.
 */
public interface OperaSslErrorHandler {
    /**
     * This method should be called when the client decides that the average user should be allowed to proceed with the load despite the SSL errors.
     */
    void proceed();

    /**
     * This method should be called when the client decides that the load should not be allowed to proceed.
     */
    void cancel();
}
