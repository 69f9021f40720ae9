package com.opera.sdk;

/**
 * Set through Opera.setOperaClient on the main thread. An allowed URL is matched with equals, not
 * by identity, and anything else redirects.
 */
public interface OperaClient {

    /**
     * Called before a resource request is made, if the dynamic url filter is enabled by calling
     * <i><b>Opera.setDynamicUrlFilterEnabled(true)</b></i>.
     * <p>
     * Returning the same URL as the input allows the request, returning null denies it and
     * returning any other URL redirects the request to it. If no OperaClient is set, all
     * filtered requests are denied.
     *
     * @param url URL that is going to be retrieved by engine
     * @return same input URL, any other URL, or exactly null to prohibit
     * resource to be retrieved.
     */
    String onBeforeUrlRequest(String url);
}
