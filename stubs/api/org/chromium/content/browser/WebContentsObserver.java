/*
 * Stand-in for the browser engine's Java API (the engine is a host that is not rebuilt here):
 * only the members that com.opera.sdk calls, keeping state plainly; no renderer, no network.
 */
package org.chromium.content.browser;

import org.chromium.content_public.browser.WebContents;

/** Hears the load and navigation events of one web contents. */
public abstract class WebContentsObserver {
    private WebContentsImpl mWebContents;

    public WebContentsObserver(WebContents webContents) {
        mWebContents = (WebContentsImpl) webContents;
        mWebContents.addObserver(this);
    }

    public void didStartLoading(String url) {
    }

    public void didStopLoading(String url) {
    }

    public void didFailLoad(boolean isProvisionalLoad, boolean isMainFrame, int errorCode, String description, String failingUrl) {
    }

    public void navigationEntryCommitted() {
    }

    public void renderProcessGone(boolean wasOomProtected) {
    }

    public void detachFromWebContents() {
        if (mWebContents != null) {
            mWebContents.removeObserver(this);
            mWebContents = null;
        }
    }
}
