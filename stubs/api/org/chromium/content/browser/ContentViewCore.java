/*
 * Stand-in for the browser engine's Java API (the engine is a host that is not rebuilt here):
 * only the members that com.opera.sdk calls, keeping state plainly; no renderer, no network.
 */
package org.chromium.content.browser;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;

import org.chromium.base.NativeHandles;
import org.chromium.content_public.browser.GestureStateListener;
import org.chromium.content_public.browser.WebContents;
import org.chromium.ui.base.WindowAndroid;

/** The core of one content view: its web contents, scrolling, key handling and visibility. */
public class ContentViewCore {
    /** The container view's own (super) methods, which the core calls back. */
    public interface InternalAccessDelegate {
        boolean drawChild(Canvas canvas, View child, long drawingTime);

        boolean super_onKeyUp(int keyCode, KeyEvent event);

        boolean super_dispatchKeyEventPreIme(KeyEvent event);

        boolean super_dispatchKeyEvent(KeyEvent event);

        boolean super_onGenericMotionEvent(MotionEvent event);

        void super_onConfigurationChanged(Configuration newConfig);

        void onScrollChanged(int lPix, int tPix, int oldlPix, int oldtPix);

        boolean awakenScrollBars();

        boolean super_awakenScrollBars(int startDelay, boolean invalidate);
    }

    private final long mNativeContentViewCore = NativeHandles.next();
    private final List<GestureStateListener> mGestureStateListeners = new ArrayList<>();
    private ContentViewClient mClient = new ContentViewClient();
    private InternalAccessDelegate mDelegate;
    private WebContentsImpl mWebContents;
    private int mScrollY;
    private int mHeight;

    public ContentViewCore(Context context) {
    }

    public void initialize(View containerView, InternalAccessDelegate delegate, long nativeWebContents, WindowAndroid windowAndroid) {
        mDelegate = delegate;
        mWebContents = WebContentsImpl.fromHandle(nativeWebContents);
    }

    public void destroy() {
        mGestureStateListeners.clear();
    }

    public long getNativeContentViewCore() {
        return mNativeContentViewCore;
    }

    public WebContents getWebContents() {
        return mWebContents;
    }

    public void setContentViewClient(ContentViewClient client) {
        mClient = client;
    }

    public ContentViewClient getContentViewClient() {
        return mClient;
    }

    public void setShouldScrollFocusedEditableNodeIntoView(boolean shouldScroll) {
    }

    public void addGestureStateListener(GestureStateListener listener) {
        mGestureStateListeners.add(listener);
    }

    public void onPhysicalBackingSizeChanged(int width, int height) {
        mHeight = height;
    }

    public boolean willScrollIfScrollBy(float dx, float dy) {
        return dx != 0 || dy != 0;
    }

    public void cancelFling(long timeMs) {
    }

    /** Scrolls by the offset and reports the new offset to the listeners on the main looper. */
    public void scrollBy(float dx, float dy) {
        mScrollY += (int) dy;
        final int offsetY = mScrollY;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (GestureStateListener listener : new ArrayList<>(mGestureStateListeners)) {
                    listener.onScrollOffsetOrExtentChanged(offsetY, mHeight);
                }
            }
        });
    }

    /** A key the client overrides goes back to the container view; the page takes the rest. */
    boolean dispatchKeyEvent(KeyEvent event) {
        if (mClient.shouldOverrideKeyEvent(event)) {
            return mDelegate.super_dispatchKeyEvent(event);
        }
        return true;
    }

    public void onShow() {
    }

    public void onHide() {
    }

    /** With no renderer, no page can call an interface. */
    public void addPossiblyUnsafeJavascriptInterface(Object object, String name, Class<? extends Annotation> requiredAnnotation) {
    }

    public void removeJavascriptInterface(String name) {
    }
}
