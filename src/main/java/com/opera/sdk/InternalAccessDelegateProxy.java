/*
 * Wraps a ContentViewCore.InternalAccessDelegate and forwards calls to it unchanged. The
 * exceptions are super_dispatchKeyEvent and super_onKeyUp, which return true without reaching the
 * wrapped delegate.
 */
package com.opera.sdk;

import android.content.res.Configuration;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.chromium.content.browser.ContentViewCore;

final class InternalAccessDelegateProxy implements ContentViewCore.InternalAccessDelegate {
    /**
     * Set once by the constructor and never null-checked, so a null argument only shows up as a
     * NullPointerException on the first forwarded call.
     */
    private final ContentViewCore.InternalAccessDelegate delegate;

    public InternalAccessDelegateProxy(ContentViewCore.InternalAccessDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean drawChild(Canvas canvas, View child, long drawingTime) {
        return delegate.drawChild(canvas, child, drawingTime);
    }

    @Override
    public boolean super_dispatchKeyEventPreIme(KeyEvent event) {
        return delegate.super_dispatchKeyEventPreIme(event);
    }

    /**
     * Reports every key event as handled without forwarding it, so the wrapped delegate's
     * super_dispatchKeyEvent is never reached through this proxy.
     */
    public boolean super_dispatchKeyEvent(KeyEvent event) {
        return true;
    }

    /**
     * Like super_dispatchKeyEvent, this always answers true and skips the wrapped delegate.
     */
    public boolean super_onKeyUp(int keyCode, KeyEvent event) {
        return true;
    }

    @Override
    public boolean super_onGenericMotionEvent(MotionEvent event) {
        return delegate.super_onGenericMotionEvent(event);
    }

    @Override
    public void super_onConfigurationChanged(Configuration newConfig) {
        delegate.super_onConfigurationChanged(newConfig);
    }

    @Override
    public void onScrollChanged(int lPix, int tPix, int oldlPix, int oldtPix) {
        delegate.onScrollChanged(lPix, tPix, oldlPix, oldtPix);
    }

    @Override
    public boolean awakenScrollBars() {
        return delegate.awakenScrollBars();
    }

    @Override
    public boolean super_awakenScrollBars(int startDelay, boolean invalidate) {
        return delegate.super_awakenScrollBars(startDelay, invalidate);
    }
}
