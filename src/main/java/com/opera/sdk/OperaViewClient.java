package com.opera.sdk;

import android.net.http.SslError;
import android.view.InputEvent;

import java.security.Principal;

/**
 * This interface should be implemented when there is a need to receive event notifications from
 * an {@link OperaViewBase}. It is set on the view using
 * {@link OperaViewBase#setOperaViewClient(OperaViewClient)}.
 */
public interface OperaViewClient {
    /**
     * Notifies the host application that a page has started loading.
     * @param view The {@link OperaViewBase} that initiated the callback.
     * @param url  The URL of the loaded page.
     */
    public void onPageStarted(OperaViewBase view, String url);

    /**
     * Notifies the host application that a page has finished loading.
     * @param view The {@link OperaViewBase} that initiated the callback.
     * @param url  The URL of the loaded page.
     */
    public void onPageFinished(OperaViewBase view, String url);

    /**
     * Notifies the host application that the URL of the current page has changed.
     * @param view The {@link OperaViewBase} that initiated the callback.
     * @param url  The new URL of the page.
     */
    public void onUrlChanged(OperaViewBase view, String url);

    /**
     * Reports an error to the host application.
     * @param view        The {@link OperaViewBase} that initiated the callback.
     * @param errorCode   The converted error code.
     * @param description Description of the error.
     * @param failingUrl  The URL which caused the error.
     */
    public void onReceivedError(OperaViewBase view, int errorCode, String description, String failingUrl);

    /**
     * Notifies the host application that an HTTP authentication request has been received.
     * 
     * @param view The {@link OperaViewBase} that initiated the callback.
     * @param handler A {@link OperaHttpAuthHandler} that specifies a response to the authentication request.
     * @param host The host of the authentication request.
     * @param realm The realm of the authentication request.
     */
    public void onReceivedHttpAuthRequest(OperaViewBase view, OperaHttpAuthHandler handler, String host, String realm);

    /**
     * Notifies the host application that an SSL error has occurred.
     * 
     * @param view The {@link OperaViewBase} that initiated the callback.
     * @param handler A {@link OperaSslErrorHandler} that can cancel or ignore the request.
     * @param error The SSL error object.
     */
    public void onReceivedSslError(OperaViewBase view, OperaSslErrorHandler handler, SslError error);

    /**
     * Notifies the host application of a request for a client certificate.
     * @param view The {@link OperaViewBase} that initiated the callback.
     * @param callback The callback used to answer the request.
     * @param keyTypes The acceptable key types.
     * @param principals The acceptable certificate issuers.
     * @param host The host requesting the certificate.
     * @param port The port of the host.
     * @return Whether the request was handled.
     */
    public boolean onReceivedSslClientCertificateRequest(OperaViewBase view, SslClientCertificateCallback callback, String[] keyTypes, Principal[] principals, String host, int port);

    /**
     * Notifies the host application of an input event that was not handled by the view.
     * @param view The {@link OperaViewBase} that initiated the callback
     * @param event The unhandled event.
     */
    public void onUnhandledInputEvent(OperaViewBase view, InputEvent event);

    /**
     * Notifies the host application that there is a request to load the specified URL.
     * @param view The {@link OperaViewBase} that initiated the callback.
     * @param url  The URL to be loaded.
     * @return True if the host application handles the url itself, otherwise false.
     */
    public boolean shouldOverrideUrlLoading(OperaViewBase view, String url);

    /**
     * Notifies the host application that the renderer process is gone.
     * @param view The {@link OperaViewBase} that initiated the callback.
    */
    public void onRendererProcessGone(OperaViewBase view);
}
