/*
 * Provides a baseline OperaViewClient that ignores page, error, input and URL events, cancels HTTP
 * authentication and SSL error requests through their handlers, and returns false from the
 * URL-loading and client certificate callbacks, so a subclass overrides only what it needs.
 */
package com.opera.sdk;

import android.net.http.SslError;
import android.view.InputEvent;

import java.security.Principal;

/**
 * Holds no fields, so a single instance carries no per-view state and can be shared between views.
 */
public class DefaultViewClient implements OperaViewClient {

    @Override
    public void onPageStarted(OperaViewBase operaView, String url) {
    }

    @Override
    public void onPageFinished(OperaViewBase operaView, String url) {
    }

    @Override
    public void onReceivedError(OperaViewBase view, int errorCode, String description, String failingUrl) {
    }

    @Override
    public void onUnhandledInputEvent(OperaViewBase view, InputEvent event) {
    }

    @Override
    public void onReceivedHttpAuthRequest(OperaViewBase view, OperaHttpAuthHandler handler, String host, String realm) {
        // cancel HTTP authorization request by default
        handler.cancel();
    }

    @Override
    public void onReceivedSslError(OperaViewBase view, OperaSslErrorHandler handler, SslError error) {
        // cancel SSL connection on any SSL error
        handler.cancel();
    }

    @Override
    public void onUrlChanged(OperaViewBase view, String newUrl) {
    }

    @Override
    public boolean shouldOverrideUrlLoading(OperaViewBase view, String url) {
        return false;
    }

    @Override
    public void onRendererProcessGone(OperaViewBase view) {
    }

    @Override
    public boolean onReceivedSslClientCertificateRequest(OperaViewBase view, SslClientCertificateCallback callback, String[] keyTypes, Principal[] issuers, String host, int port) {
        return false;
    }
}
