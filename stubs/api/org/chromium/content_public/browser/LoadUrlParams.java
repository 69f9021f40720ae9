/*
 * Stand-in for the browser engine's Java API (the engine is a host that is not rebuilt here):
 * only the members that com.opera.sdk calls, keeping state plainly; no renderer, no network.
 */
package org.chromium.content_public.browser;

import java.util.Map;

/** What to load: the URL; the stand-in engine sends no request, so it drops the rest. */
public class LoadUrlParams {
    private final String mUrl;

    public LoadUrlParams(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setOverrideUserAgent(int uaOption) {
    }

    public void setExtraHeaders(Map<String, String> extraHeaders) {
    }
}
