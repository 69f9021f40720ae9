/*
 * Supplies a baseline OperaChromeClient whose every method either does nothing or returns a fixed
 * answer, so a subclass can override only the callbacks it needs. Window closing is allowed, popup
 * creation is refused, persistent storage quota requests are denied and the on-screen keyboard
 * keeps its default behavior.
 */
package com.opera.sdk;

import android.graphics.Rect;
import android.webkit.ConsoleMessage;

/**
 * Default implementation of OperaChromeClient. Allows closing windows, denies persistent storage quota requests and
 * otherwise does nothing.
 */
public class DefaultChromeClient implements OperaChromeClient {
    @Override
    public boolean shouldCloseWindow(OperaViewBase view) {
        // Returning true lets a script's close call close the window instead of being ignored.
        return true;
    }

    @Override
    public void onCloseWindow(OperaViewBase view) {
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        return false;
    }

    @Override
    public boolean shouldCreateWindow(OperaViewBase view, String url) {
        // Returning false refuses a new window for any URL.
        return false;
    }

    @Override
    public boolean onCreateWindow(OperaViewBase view, boolean isDialog, boolean isUserGesture, OperaWebContext initialWebContext) {
        // Returning false reports that the popup window could not be created.
        return false;
    }

    @Override
    public boolean onJsAlert(OperaViewBase view, String url, String message, OperaJsResult result) {
        return false;
    }

    @Override
    public boolean onJsConfirm(OperaViewBase view, String url, String message, OperaJsResult result) {
        return false;
    }

    @Override
    public boolean onJsPrompt(OperaViewBase view, String url, String message, String defaultValue, OperaJsPromptResult result) {
        return false;
    }

    @Override
    public void onRequestFocus(OperaViewBase view) {
    }

    @Override
    public void onFocusedAreaVisibilityChanged(OperaViewBase view, Rect visibleRect, Rect focusedAreaInContentViewCoordinates) {
    }

    @Override
    public void enterFullscreenMode(OperaViewBase view) {
    }

    @Override
    public void exitFullscreenMode(OperaViewBase view) {
    }

    @Override
    public void onRequestPersistentStorageQuotaPermission(String domain, long requestedQuota, OperaPersistentStorageQuotaRequestHandler handler) {
        // The request gets its answer at once by denying it through the handler.
        handler.deny();
    }

    @Override
    public boolean shouldSuppressOnScreenKeyboard(OperaViewBase view) {
        // Returning false leaves the view's default on-screen keyboard behavior on text input
        // focus enabled.
        return false;
    }
}
