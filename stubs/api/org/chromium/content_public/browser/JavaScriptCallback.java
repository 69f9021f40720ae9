/*
 * Stand-in for the browser engine's Java API (the engine is a host that is not rebuilt here):
 * only the members that com.opera.sdk calls, keeping state plainly; no renderer, no network.
 */
package org.chromium.content_public.browser;

/** Receives the JSON result of a script. */
public interface JavaScriptCallback {
    void handleJavaScriptResult(String jsonResult);
}
