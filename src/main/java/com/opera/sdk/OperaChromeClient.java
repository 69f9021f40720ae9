package com.opera.sdk;

import android.graphics.Rect;
import android.webkit.ConsoleMessage;

/**
 * Interface for adapting OperaView to DOM User Agent object (Window). 
 */
public interface OperaChromeClient {

    /**
     * Asks whether existing popup window (s. @see OperaChromeClient.onCreateWindow) could be closed.
     * @param window The window that wants to close.
     * Returns true if the window may be closed; false to ignore the JavaScript "close" call.
     */
    boolean shouldCloseWindow(OperaViewBase window);

    /**
     * Called after OperaChromeClient.shouldCloseWindow call, when OperaView is to be destroyed.
     *
     * @param window The window that has closed.
     */
    void onCloseWindow(OperaViewBase window);

    /**
     * Receives page console output. DefaultChromeClient returns false for every message.
     */
    boolean onConsoleMessage(ConsoleMessage consoleMessage);

    /**
     * Asks whether a new window may be created for the given URL.
     * @see OperaView
     */
    boolean shouldCreateWindow(OperaViewBase currentView, String url);

    /**
     * Applicable only to popups to create OperaView for JavaScript.window.open(url).
     * @param window The window of JavaScript user agent object which called the method.
     * @param isDialog If true, the window should be as small as possible, and the chrome should
     * be hidden. If false, it should be a new tab or window, depending on user
     * preferences.
     * @param isUserGesture true if the window open was explicitly requested by the user, for
     * example, if it was caused by a click or typed URL. If false, the window open
     * may be the result of JavaScript.
     * @param initialWebContext WebContext of the new window.
     * Returns this method should return true if the new window can be successfully created 
     * and false otherwise.
     */
    boolean onCreateWindow(OperaViewBase window, boolean isDialog, boolean isUserGesture, OperaWebContext initialWebContext);

    /**
     * The alert, confirm and prompt callbacks carry a result object for the page's answer.
     * DefaultChromeClient returns false for all three and leaves the result untouched.
     */
    boolean onJsAlert(OperaViewBase view, String url, String message, OperaJsResult result);

    boolean onJsConfirm(OperaViewBase view, String url, String message, OperaJsResult result);

    boolean onJsPrompt(OperaViewBase view, String url, String message, String defaultValue, OperaJsPromptResult result);

    /**
     * The page asks to focus this view. DefaultChromeClient ignores the request.
     */
    void onRequestFocus(OperaViewBase view);

    /**
     * Called with notion of focus and its visibility has changed.
     */
    void onFocusedAreaVisibilityChanged(OperaViewBase view, Rect visibleRect, Rect focusedAreaInContentViewCoordinates);

    /**
     * Starts fullscreen mode (no browser's user interface - collapse all title bars, etc.)
     * @param view OperaView instance that its view should be collapsed and be visible on rest of the client activity's window.
     */
    void enterFullscreenMode(OperaViewBase view);

    /**
     * Exits fullscreen mode : show full UI of client activity.
     */
    void exitFullscreenMode(OperaViewBase view);

    /**
     * Notifies that web page has asked for persistent storage, 
        meaning that the data should not be erased when pages close.
     * @param requestedQuota Storage space requested.
     */
    void onRequestPersistentStorageQuotaPermission (String origin, long requestedQuota, OperaPersistentStorageQuotaRequestHandler handler);

    /**
     * Designed to allow client disable default behavior of OperaView to display TV on screen keyboard on on text input focus.
     * By default this method always returns false.
     * @param currentView The window whose focus is to be handled.
     * Returns true if the default behavior should be disabled; default behavior is enabled otherwise.
     */
    boolean shouldSuppressOnScreenKeyboard(OperaViewBase currentView);
}
