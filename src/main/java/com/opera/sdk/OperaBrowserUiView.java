package com.opera.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.InputDevice;
import android.view.MotionEvent;

import org.chromium.base.CalledByNative;
import org.chromium.base.JNINamespace;

/**
 * Implementation of Opera browser view. Opera browser view displays renders web
 * page, allows user interaction with web page and allows client simple
 * interaction with web page.
 */
@JNINamespace("opera::android")
public final class OperaBrowserUiView extends OperaViewBase {

    /**
     * Used when setStartUrl is never called.
     */
    public static final String DEFAULT_START_URL = "about:blank";

    public OperaBrowserUiView(Context context) {
        this(context, null);
    }

    public OperaBrowserUiView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OperaBrowserUiView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets URL loaded when the view is initialized. Must be called before the view is initialized.
     *
     * @param startUrl Start URL of browser view.
     */
    public void setStartUrl(String startUrl) {
        // The start URL is read only in onInit, so it must be set before initialization.
        throwIfAlreadyInitialized();
        this.startUrl = startUrl;
    }

    /**
     * Shows virtual cursor.
     */
    public void showVirtualCursor() {
        throwIfNotInitialized();
        virtualCursor.show();
    }

    /**
     * Hides virtual cursor.
     */
    public void hideVirtualCursor() {
        throwIfNotInitialized();
        virtualCursor.hide();
    }

    /**
     * Checks if virtual cursor is visible.
     */
    public boolean isVirtualCursorVisible() {
        throwIfNotInitialized();
        return virtualCursor.isVisible();
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent e) {
        // Joystick events return false without dispatching, so they never move the cursor.
        if ((e.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) > 0) {
            return false;
        }
        // The cursor is moved only when the position changed. It is null before init.
        if (virtualCursor != null && (e.getX() != virtualCursor.getX() || e.getY() != virtualCursor.getY())) {
            virtualCursor.setPosition((int) e.getX(), (int) e.getY());
        }
        boolean result = super.dispatchGenericMotionEvent(e);
        // Native is notified after normal dispatch, and only while a native view exists.
        if (nativeViewPointer != 0) {
            nativeNotifyCursorMoved(nativeViewPointer, (int) e.getX(), (int) e.getY());
        }
        return result;
    }

    /**
     * The native view is created first, then the cursor and the injector are registered with the
     * content view manager.
     */
    @Override
    protected void onInit() {
        // create native view
        nativeViewPointer = nativeInit(this, getOperaContentViewManager().getNativePointer(), startUrl);
        // register virtual cursor
        virtualCursor = new OperaVirtualCursor(this);
        getOperaContentViewManager().setVirtualCursor(virtualCursor);
        // register input event injector
        inputEventInjector = new OperaInputEventInjector(this);
        getOperaContentViewManager().setInputEventInjector(inputEventInjector);
    }

    /**
     * Reverses onInit: unregister from the manager, dispose the cursor, and release the native
     * view last.
     */
    @Override
    protected void onDispose() {
        // unregister input event injector
        getOperaContentViewManager().setInputEventInjector(null);
        // unregister virtual cursor
        getOperaContentViewManager().setVirtualCursor(null);
        virtualCursor.dispose();
        virtualCursor = null;
        // dispose native view
        nativeDispose(nativeViewPointer);
        nativeViewPointer = 0;
    }

    /// BROWSER API

    /**
     * Loads new url in current browser view.
     */
    public void loadUrlInCurrentTab(String url) {
        throwIfNotInitialized();
        nativeLoadUrlInCurrentTab(nativeViewPointer, url);
    }

    /**
     * Loads new url in new browser view tab.
     */
    public void loadUrlInNewTab(String url) {
        throwIfNotInitialized();
        nativeLoadUrlInNewTab(nativeViewPointer, url);
    }

    /**
     * Sets OperaBrowserUiClient. To make sure native ui delivers its events, its UI client must be set right after it's
     * created.
     *
     * @param client Instance of OperaBrowserUiClient that will be used by native ui.
     */
    public void setBrowserUiClient(OperaBrowserUiClient client) {
        // Null is rejected. This may be called before init, and until then DefaultBrowserUiClient
        // is used.
        throwIfNull(client);
        uiClient = client;
    }

    /**
     * Loads URL using offset relative to currently loaded page in browser history.
     * Negative offset goes back, positive offset goes forward.
     */
    public void goBackOrForward(int offset) {
        throwIfNotInitialized();
        nativeGoBackOrForward(nativeViewPointer, offset);
    }

    /**
     * Reloads URL currently loaded in opera view.
     */
    public void reload() {
        throwIfNotInitialized();
        nativeReload(nativeViewPointer);
    }

    /**
     * Stops loading current page.
     */
    public void stop() {
        throwIfNotInitialized();
        nativeStop(nativeViewPointer);
    }

    /**
     * Get zoom factor.
     */
    public double getZoomFactor() {
        throwIfNotInitialized();
        return nativeGetZoomFactor(nativeViewPointer);
    }

    /**
     * Sets zoom factor. 1.0 provides normal size, 0.5 is half size, 2.0 is double size.
     * The factor is clamped to the range 0.25 to 5.0.
     */
    public void zoom(double factor) {
        throwIfNotInitialized();
        // Example: 0.1 becomes 0.25, and 8.0 becomes 5.0.
        factor = Math.max(0.25, Math.min(factor, 5.0));
        nativeZoom(nativeViewPointer, factor);
    }

    @CalledByNative
    private void onExit() {
        throwIfNotInitialized();
        // uiClient is never null here: it starts as the default and the setter rejects null.
        uiClient.onExit();
    }

    /**
     * Returns a native bookmark manager pointer, or 0 if the bookmark manager could not be initialized.
     */
    @CalledByNative
    private long getNativeBookmarkManager() {
        // Any failure returns 0 to native instead of throwing across the JNI call.
        try {
            if (bookmarkManager == null) {
                bookmarkManager = new OperaBookmarkManager(getContext());
                // Reads the provider once, so a failing query on first creation lands in the catch
                // before a native peer exists.
                bookmarkManager.getWebsites();
            }
            return bookmarkManager.getNativePointer();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns a native history manager pointer, or 0 if the history manager could not be initialized.
     */
    @CalledByNative
    private long getNativeHistoryManager() {
        try {
            if (historyManager == null) {
                historyManager = new OperaHistoryManager(getContext());
                // Reads history once, so a failure on first creation lands in the catch before a
                // native handle is made.
                historyManager.getHistoryItems();
            }
            return historyManager.getNativeHandle();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns the native view pointer that every later native call needs.
     */
    private static native long nativeInit(OperaBrowserUiView self, long native_content_view, String start_url);

    private native void nativeDispose(long native_object);

    private native void nativeLoadUrlInNewTab(long native_object, String url);

    private native void nativeLoadUrlInCurrentTab(long native_object, String url);

    private static native void nativeNotifyCursorMoved(long native_object, int x, int y);

    private native void nativeGoBackOrForward(long native_view, int offset);

    private native void nativeReload(long native_view);

    private native void nativeStop(long native_view);

    private native double nativeGetZoomFactor(long native_view);

    private native void nativeZoom(long native_view, double factor);

    private String startUrl = DEFAULT_START_URL;
    private OperaVirtualCursor virtualCursor;
    private OperaInputEventInjector inputEventInjector;
    private long nativeViewPointer;
    /**
     * Never null: it starts with the default and setBrowserUiClient rejects null.
     */
    private OperaBrowserUiClient uiClient = new DefaultBrowserUiClient();
    private OperaBookmarkManager bookmarkManager;
    private OperaHistoryManager historyManager;
}
