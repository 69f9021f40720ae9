package com.opera.sdk;

/**
 * Default null implementation of OperaTvStoreClient. This class can be extended to override subset of default methods.
 */
public class DefaultTvStoreClient implements OperaTvStoreClient {
    /**
     * Every callback is a no-op, so subclasses override only the events they need.
     */
    @Override
    public void onPortalClosed() {
    }

    @Override
    public void onAppClosed() {
    }

    @Override
    public void onUrlBlocked(String url) {
    }
}
