package com.opera.sdk;

/**
 * Represents an internal Java object that manages a completion callback for a persistent storage quota request.
 */
public interface OperaPersistentStorageQuotaRequestHandler {
    /**
     * Grants access to the persistent storage
     */
    public void allow();

    /**
     * Denies access to the persistent storage
     */
    public void deny();
}
