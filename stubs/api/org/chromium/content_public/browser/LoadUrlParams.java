/*
 * Stand-in for the browser engine's Java API (the engine is a host that is not rebuilt here):
 * only the members that com.opera.sdk calls, keeping state plainly; no renderer, no network.
 */
package org.chromium.content_public.browser;

import java.util.Map;

/** What to load: the URL, the user agent override and extra headers. */
public class LoadUrlParams {
    private final String mUrl;
    private int mUaOverrideOption;
    private Map<String, String> mExtraHeaders;

    public LoadUrlParams(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setOverrideUserAgent(int uaOption) {
        mUaOverrideOption = uaOption;
    }


    public void setExtraHeaders(Map<String, String> extraHeaders) {
        mExtraHeaders = extraHeaders;
    }
}
