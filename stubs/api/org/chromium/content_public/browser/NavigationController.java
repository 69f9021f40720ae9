/*
 * Stand-in for the browser engine's Java API (the engine is a host that is not rebuilt here):
 * only the members that com.opera.sdk calls, keeping state plainly; no renderer, no network.
 */
package org.chromium.content_public.browser;

/** Loads pages and moves in the navigation list of one web contents. */
public interface NavigationController {
    void loadUrl(LoadUrlParams params);

    void reload(boolean checkForRepost);

    boolean canGoToOffset(int offset);

    void goToOffset(int offset);

    void clearHistory();

    void clearSslPreferences();
}
