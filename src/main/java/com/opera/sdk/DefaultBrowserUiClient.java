package com.opera.sdk;

/**
 * Default null implementation of OperaBrowserUiClient. This class can be extended to override subset of default methods.
 */
public class DefaultBrowserUiClient implements OperaBrowserUiClient {
    /**
     * The exit request is ignored unless a subclass overrides this.
     */
    @Override
    public void onExit() {
    }
}
