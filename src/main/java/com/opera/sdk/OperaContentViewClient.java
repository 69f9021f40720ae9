/*
 * Supplies do-nothing defaults for the events an OperaContentView reports to the embedding
 * application, so a subclass overrides only the callbacks it needs. Each method with a boolean
 * result returns false here. The two methods that receive a handler for pending HTTP
 * authentication or an SSL error cancel it.
 */
package com.opera.sdk;

import android.graphics.Rect;
import android.net.http.SslError;
import android.view.KeyEvent;
import android.webkit.ConsoleMessage;

import java.security.Principal;

/**
 * Represents a client in the embedding application that can receive various event from the content.
 */
class OperaContentViewClient {
    public void onPageStarted(OperaContentView view, String url) {}
    public void onPageFinished(OperaContentView view, String url) {}
    public void onReceivedError(OperaContentView view, int errorCode, String description, String failingUrl) {}
    public void onNavigationEntryCommitted(OperaContentView view, String url) {}
    /**
     * The default returns false without using the callback, so a client certificate is only
     * supplied by a subclass that overrides this.
     */
    public boolean onClientCertificateRequested(OperaContentView view, SslClientCertificateCallback callback, String[] keyTypes, Principal[] authorities, String host, int port) {
        return false;
    }
    public void onHttpAuthRequested(OperaContentView view, OperaHttpAuthHandler handler, String host, String realm) {
        // An override replaces this cancel, so it must answer the handler itself; the base never
        // supplies credentials.
        handler.cancel();
    }
    public void onSslError(OperaContentView view, OperaSslErrorHandler handler, SslError error) {
        // An SSL error stops the load unless a subclass overrides this and calls proceed on the
        // handler instead.
        handler.cancel();
    }
    /**
     * Unlike the auth and SSL defaults, the handler is neither allowed nor denied here; an
     * override decides by calling allow or deny.
     */
    public void onRequestPersistentStorageQuota(OperaContentView view, String host, long quota, OperaPersistentStorageQuotaRequestHandler handler) {

    }
    public void onRequestFocus(OperaContentView view) {}
    public void onCaretBoundsChanged(OperaContentView view, Rect caretBounds) {}
    public void onEnterFullscreenMode(OperaContentView view) {}
    public void onExitFullscreenMode(OperaContentView view) {}
    public boolean onNotifyClose(OperaContentView view, boolean dueToUserInput) { return false; }
    public void onCloseWindow(OperaContentView view) { }
    public boolean onJsAlert(OperaContentView view, String url, String message, OperaJsResult result) { return false; }
    public boolean onJsConfirm(OperaContentView view, String url, String message, OperaJsResult result) { return false; }
    public boolean onJsPrompt(OperaContentView view, String url, String message, String defaultValue, OperaJsPromptResult result) { return false; }
    public boolean shouldOverrideUrlLoading(OperaContentView view, String url) { return false; }
    public boolean onConsoleMessage(OperaContentView view, ConsoleMessage consoleMessage) { return false; }
    public boolean shouldSuppressOnScreenKeyboard(OperaContentView view) { return false; }
    public boolean shouldCreateWindow(OperaContentView view, String url) { return false; }

    /**
     * nativeWebContents is a raw native pointer of the kind OperaContentViewManager.createView
     * accepts to wrap in a new view.
     */
    public boolean onCreateWindow(OperaContentView view, boolean isDialog, boolean isUserGesture, long nativeWebContents) {
        return false;
    }

    public void onRenderProcessGone(OperaContentView view) {}

    public void handleKeyboardEvent(OperaContentView view, KeyEvent event) {}
}
