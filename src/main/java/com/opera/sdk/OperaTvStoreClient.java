package com.opera.sdk;

/**
 * Represents an OperaTvStoreClient that handles calls from the TV Store portal.
 */
public interface OperaTvStoreClient {
    /**
     * Called when the portal has been closed
     */
    public void onPortalClosed();

    /**
     * Called when an app has been closed
     */
    public void onAppClosed();

    /**
     * Called by the portal whenever a URL is blocked when navigating the portal
     */
    public void onUrlBlocked(String url);
}
