/*
 * Stand-in for the browser engine's native library (a host that is not rebuilt here): Robolectric
 * serves the native methods of com.opera.sdk from these shadows. They keep handles and state and
 * call back the @CalledByNative methods as the engine would; no renderer, no network.
 */
package com.opera.sdk;

import android.graphics.Color;

import java.util.HashMap;
import java.util.Map;

import org.chromium.base.NativeHandles;
import org.chromium.content.browser.WebContentsImpl;
import org.chromium.content.browser.WebContentsObserver;
import org.chromium.content_public.browser.WebContents;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The engine's browser UI: its tabs are content views of the view's manager. */
@Implements(value = OperaBrowserUiView.class, isInAndroidSdk = false)
public class ShadowOperaBrowserUiView extends ShadowViewGroup {
    private static final Map<Long, ShadowOperaBrowserUiView> sInstances = new HashMap<>();

    private OperaBrowserUiView browserView;
    private OperaContentViewManager manager;
    /** The history manager's handle, asked for once, at the first commit. */
    private Long historyManager;
    private final Map<Long, Double> zoomFactors = new HashMap<>();
    private int cursorX;
    private int cursorY;

    @Implementation
    protected static long nativeInit(OperaBrowserUiView self, long nativeContentViewManager, String startUrl) {
        ShadowOperaBrowserUiView shadow = org.robolectric.shadow.api.Shadow.extract(self);
        shadow.browserView = self;
        shadow.manager = StandInEngine.managers.get(nativeContentViewManager);
        long handle = NativeHandles.next();
        sInstances.put(handle, shadow);
        shadow.view(shadow.newTab()).loadUrl(startUrl);
        return handle;
    }

    @Implementation
    protected void nativeDispose(long nativeObject) {
        sInstances.remove(nativeObject);
    }

    @Implementation
    protected void nativeLoadUrlInCurrentTab(long nativeObject, String url) {
        primaryView().loadUrl(url);
    }

    @Implementation
    protected void nativeLoadUrlInNewTab(long nativeObject, String url) {
        long tab = newTab();
        StandInEngine.call(manager, "setPrimaryView", ClassParameter.from(long.class, tab));
        StandInEngine.call(view(tab), "stackAtTop");
        // A tab opened in the foreground also takes the focus.
        StandInEngine.call(manager, "requestFocus");
        view(tab).loadUrl(url);
    }

    @Implementation
    protected static void nativeNotifyCursorMoved(long nativeObject, int x, int y) {
        ShadowOperaBrowserUiView shadow = sInstances.get(nativeObject);
        shadow.cursorX = x;
        shadow.cursorY = y;
    }

    @Implementation
    protected void nativeGoBackOrForward(long nativeView, int offset) {
        OperaContentView view = primaryView();
        if (view.canMoveInHistory(offset)) {
            view.moveInHistory(offset);
        }
    }

    @Implementation
    protected void nativeReload(long nativeView) {
        primaryView().reload();
    }

    @Implementation
    protected void nativeStop(long nativeView) {
        primaryView().stopLoading();
    }

    @Implementation
    protected double nativeGetZoomFactor(long nativeView) {
        Double factor = zoomFactors.get(primaryHandle());
        return factor == null ? 1.0 : factor;
    }

    @Implementation
    protected void nativeZoom(long nativeView, double factor) {
        zoomFactors.put(primaryHandle(), factor);
    }

    /** Makes a tab whose committed pages go into the history, as the engine's browser UI does. */
    private long newTab() {
        long tab = StandInEngine.<Long>call(manager, "addEmptyView", ClassParameter.from(int.class, Color.WHITE));
        final WebContents contents = WebContentsImpl.fromHandle(tab);
        new WebContentsObserver(contents) {
            @Override
            public void navigationEntryCommitted() {
                if (historyManager == null) {
                    historyManager = StandInEngine.<Long>call(browserView, "getNativeHistoryManager");
                }
                if (historyManager != 0) {
                    StandInEngine.call(ShadowOperaHistoryManager.manager(historyManager), "addHistoryItem",
                            ClassParameter.from(String.class, contents.getTitle()), ClassParameter.from(String.class, contents.getUrl()));
                }
            }
        };
        return tab;
    }

    private long primaryHandle() {
        return StandInEngine.<Long>call(manager, "getPrimaryView");
    }

    private OperaContentView primaryView() {
        return view(primaryHandle());
    }

    private OperaContentView view(long handle) {
        return StandInEngine.view(handle);
    }

    public int getCursorX() {
        return cursorX;
    }

    public int getCursorY() {
        return cursorY;
    }
}
