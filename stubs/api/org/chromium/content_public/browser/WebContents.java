/*
 * Stand-in for the browser engine's Java API (the engine is a host that is not rebuilt here):
 * only the members that com.opera.sdk calls, keeping state plainly; no renderer, no network.
 */
package org.chromium.content_public.browser;

/** The contents of one page. */
public interface WebContents {
    NavigationController getNavigationController();

    String getUrl();

    String getTitle();

    void stop();

    void evaluateJavaScript(String script, JavaScriptCallback callback);
}
