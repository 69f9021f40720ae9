/*
 * Stand-in for the browser engine's Java API (the engine is a host that is not rebuilt here):
 * only the members that com.opera.sdk calls, keeping state plainly; no renderer, no network.
 */
package org.chromium.content.browser;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.chromium.base.NativeHandles;
import org.chromium.content_public.browser.JavaScriptCallback;
import org.chromium.content_public.browser.LoadUrlParams;
import org.chromium.content_public.browser.NavigationController;
import org.chromium.content_public.browser.WebContents;

/**
 * One page's contents and its navigation list, reached from native code through its handle. With
 * no network and no renderer a load commits at once, and a page's title is its URL. The notices
 * are posted to the main looper, so a load ends after the call that started it returns.
 */
public class WebContentsImpl implements WebContents, NavigationController {
    /** Net error of a load that the URL filter refused. */
    public static final int ERR_BLOCKED_BY_CLIENT = -20;

    /** Asked before each load: the URL to load, or null to refuse it. */
    public interface UrlFilter {
        String filter(String url);
    }

    private static final Map<Long, WebContentsImpl> sHandles = new HashMap<>();
    private static UrlFilter sUrlFilter;

    private final long mHandle = NativeHandles.next();
    private final List<String> mEntries = new ArrayList<>();
    private final List<WebContentsObserver> mObservers = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mIndex = -1;

    /** Makes new web contents and gives their handle. */
    public static long create() {
        WebContentsImpl webContents = new WebContentsImpl();
        sHandles.put(webContents.mHandle, webContents);
        return webContents.mHandle;
    }

    public static WebContentsImpl fromHandle(long handle) {
        return sHandles.get(handle);
    }

    public static void destroy(long handle) {
        WebContentsImpl webContents = sHandles.remove(handle);
        if (webContents != null) {
            webContents.stop();
        }
    }

    public static void setUrlFilter(UrlFilter filter) {
        sUrlFilter = filter;
    }

    void addObserver(WebContentsObserver observer) {
        mObservers.add(observer);
    }

    void removeObserver(WebContentsObserver observer) {
        mObservers.remove(observer);
    }

    @Override
    public NavigationController getNavigationController() {
        return this;
    }

    @Override
    public String getUrl() {
        return mIndex < 0 ? "" : mEntries.get(mIndex);
    }

    @Override
    public String getTitle() {
        return getUrl();
    }

    @Override
    public void stop() {
        mHandler.removeCallbacksAndMessages(this);
    }

    /** No renderer runs scripts, so the callback is never answered. */
    @Override
    public void evaluateJavaScript(String script, JavaScriptCallback callback) {
    }

    @Override
    public void loadUrl(LoadUrlParams params) {
        String url = params.getUrl();
        if (sUrlFilter != null) {
            final String requested = url;
            url = sUrlFilter.filter(requested);
            if (url == null) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        for (WebContentsObserver observer : new ArrayList<>(mObservers)) {
                            observer.didFailLoad(false, true, ERR_BLOCKED_BY_CLIENT, "net::ERR_BLOCKED_BY_CLIENT", requested);
                        }
                    }
                });
                return;
            }
        }
        mEntries.subList(mIndex + 1, mEntries.size()).clear();
        mEntries.add(url);
        mIndex++;
        commit();
    }

    @Override
    public void reload(boolean checkForRepost) {
        if (mIndex >= 0) {
            commit();
        }
    }

    @Override
    public boolean canGoToOffset(int offset) {
        int index = mIndex + offset;
        return index >= 0 && index < mEntries.size();
    }

    @Override
    public void goToOffset(int offset) {
        if (canGoToOffset(offset)) {
            mIndex += offset;
            commit();
        }
    }

    /** Keeps only the current entry. */
    @Override
    public void clearHistory() {
        if (mIndex >= 0) {
            String current = mEntries.get(mIndex);
            mEntries.clear();
            mEntries.add(current);
            mIndex = 0;
        }
    }

    @Override
    public void clearSslPreferences() {
    }

    private void commit() {
        final String url = mEntries.get(mIndex);
        post(new Runnable() {
            @Override
            public void run() {
                for (WebContentsObserver observer : new ArrayList<>(mObservers)) {
                    observer.didStartLoading(url);
                    observer.navigationEntryCommitted();
                    observer.didStopLoading(url);
                }
            }
        });
    }

    private void post(Runnable notice) {
        mHandler.postAtTime(notice, this, SystemClock.uptimeMillis());
    }

    /** The renderer of these contents is gone. */
    public void renderProcessGone() {
        for (WebContentsObserver observer : new ArrayList<>(mObservers)) {
            observer.renderProcessGone(false);
        }
    }
}
