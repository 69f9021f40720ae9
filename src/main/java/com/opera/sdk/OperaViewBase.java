/*
 * Hosts web content inside a FrameLayout. init() builds a SurfaceView, WindowAndroid, compositor
 * controller and content view manager sized to the content dimensions in device pixels, and
 * mContentViewManager being non-null is what marks the view initialised until dispose() clears it.
 * Layout recomputes a scale between view size and content size; its inverse in mTouchMatrix maps
 * incoming touch and motion events into content coordinates. An inner adapter receives content
 * view callbacks and forwards those from the focused view to the public view and chrome clients. A
 * static register suspends shared WebKit timers whenever no view is active, and measure and caret
 * changes scroll content or report a hidden focused area.
 */
package com.opera.sdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.http.SslError;
import android.util.AttributeSet;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.widget.FrameLayout;

import java.security.Principal;
import java.util.HashSet;
import java.util.Set;

import org.chromium.content.browser.ContentViewStatics;
import org.chromium.ui.base.WindowAndroid;

/**
 * A framework for implementing a {@link FrameLayout} containing an {@link OperaContentView} as a subview.
 * Derived classes call {@link #init()} once before use, and {@link #dispose()} when done with the view.
 */
public abstract class OperaViewBase extends FrameLayout {
    /**
     * See {@link OperaViewBase#init(int,int)}.
     */
    public static final int DEFAULT_CONTENT_WIDTH = 1280;

    /**
     * See {@link OperaViewBase#init(int,int)}.
     */
    public static final int DEFAULT_CONTENT_HEIGHT = 720;

    /**
     * Default clients are installed up front so mViewClient and mChromeClient are never null,
     * since the setters reject null. The touch matrix starts as identity and is used by event
     * dispatch even before init.
     */
    public OperaViewBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mChromeClient = new DefaultChromeClient();
        setOperaViewClient(new DefaultViewClient());
        mTouchMatrix = new Matrix();
    }

    /**
     * See {@link OperaViewBase#init(int,int)}.
     */
    public final void init() {
        init(DEFAULT_CONTENT_WIDTH, DEFAULT_CONTENT_HEIGHT);
    }

    /**
     * Initialises the view. May only be called once per view.
     * @param contentWidth
     *          The width of the content.
     * @param contentHeight
     *          The height of the content.
     */
    public final void init(int contentWidth, int contentHeight) {
        // The global Opera instance must be initialised before any view, and each view may be
        // initialised once, because a second call finds mContentViewManager already set.
        Opera.getInstance().throwIfNotInitialized();
        throwIfAlreadyInitialized();
        if (contentWidth <= 0) {
            throw new IllegalArgumentException("contentWidth must be greater than zero");
        } else if (contentHeight <= 0) {
            throw new IllegalArgumentException("contentHeight must be greater than zero");
        } else {
            // The callback reads mCompositorController when the surface events fire, after it has
            // been assigned below. surfaceDestroyed passes a null surface with zero format and
            // size so the compositor stops drawing to the released surface.
            mSurfaceCallback = new SurfaceHolder.Callback() {
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    mCompositorController.setSurface(holder.getSurface(), format, width, height);
                }

                public void surfaceCreated(SurfaceHolder holder) {
                    /* nothing needed */
                }

                public void surfaceDestroyed(SurfaceHolder holder) {
                    mCompositorController.setSurface(null, 0, 0, 0);
                }
            };
            mSurfaceView = new SurfaceView(getContext());
            // Places this surface above a regular surface view in the same window while keeping it
            // behind the window itself, so views drawn in this layout stay visible over the
            // content.
            mSurfaceView.setZOrderMediaOverlay(true);
            mSurfaceView.setBackgroundColor(Color.TRANSPARENT);
            mSurfaceView.getHolder().setFormat(PixelFormat.RGBA_8888);
            mSurfaceView.getHolder().addCallback(mSurfaceCallback);
            // Index 0 puts the surface view first among the children, so children added later, for
            // example by onInit, draw on top of it.
            addView(mSurfaceView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mWindowAndroid = new WindowAndroid(getContext());
            mCompositorController = new OperaCompositorController(mWindowAndroid);
            mContentViewClientAdapter = new OperaContentViewClientAdapter();
            // Content dimensions are converted to device pixels and truncated, for example the
            // default 1280x720 at a scale factor of 2.0 becomes 2560x1440.
            mContentViewManager = new OperaContentViewManager(this, mContentViewClientAdapter, (int) (contentWidth * OperaAndroidUtil.getDeviceScaleFactor()), (int) (contentHeight * OperaAndroidUtil.getDeviceScaleFactor()), mWindowAndroid, mCompositorController);
            // Uses whatever size the view has now; onLayout recomputes the scale with the laid-out
            // bounds.
            setContentScale((float) getWidth() / mContentViewManager.getWidth(), (float) getHeight() / mContentViewManager.getHeight());
            onInit();
            // Registering resumes the shared timers if this is the first active view.
            sViewRegister.register(this);
        }
    }

    /**
     * Disposes this view.
     */
    public final void dispose() {
        // Unregistering first lets the timers be suspended if this was the last active view.
        // onDispose runs while the manager still exists, and the manager is destroyed before the
        // compositor and window it was built on. Clearing mContentViewManager makes the view count
        // as uninitialised, so a second dispose throws.
        throwIfNotInitialized();
        sViewRegister.unregister(this);
        onDispose();
        mContentViewManager.destroy();
        mContentViewManager = null;
        mContentViewClientAdapter = null;
        mCompositorController.dispose();
        mCompositorController = null;
        mWindowAndroid.destroy();
        mWindowAndroid = null;
        // When an external surface is active the internal surface view is already detached with
        // its callback removed, so only an attached one needs cleanup.
        if (mSurfaceView.getParent() != null) {
            mSurfaceView.getHolder().removeCallback(mSurfaceCallback);
            removeView(mSurfaceView);
        }
    }

    /**
     * Gets the settings of this view's primary content view.
     */
    public OperaWebSettings getSettings() {
        throwIfNotInitialized();
        // Returns a new wrapper each call, bound to whichever content view is primary at that
        // moment.
        return new OperaWebSettings(mContentViewClientAdapter.getPrimaryView());
    }

    /**
     * Gets the {@link OperaViewClient} for this view.
     */
    public OperaViewClient getOperaViewClient() {
        return mViewClient;
    }

    /**
     * Sets the {@link OperaViewClient} for this view.
     * @param operaViewClient The client, must not be null.
     */
    public void setOperaViewClient(OperaViewClient operaViewClient) {
        throwIfNull(operaViewClient);
        mViewClient = operaViewClient;
    }

    /**
     * Gets the {@link OperaChromeClient} for this view.
     */
    public OperaChromeClient getOperaChromeClient() {
        return mChromeClient;
    }

    /**
     * Sets the {@link OperaChromeClient} for this view.
     * @param operaChromeClient The client, must not be null.
     */
    public void setOperaChromeClient(OperaChromeClient operaChromeClient) {
        throwIfNull(operaChromeClient);
        mChromeClient = operaChromeClient;
    }

    /**
     * Pauses the content views; shared timers are suspended once no view is active.
     */
    public void onPause() {
        // Removing this view from the register suspends the shared timers once no other view
        // remains active.
        OperaAndroidUtil.assertMainThread();
        mContentViewManager.onPause();
        sViewRegister.unregister(this);
    }

    /**
     * Resumes shared timers and the content views.
     */
    public void onResume() {
        OperaAndroidUtil.assertMainThread();
        // Registration comes before resuming so the shared timers run again before the content
        // resumes; the register is a set, so a repeated register does not duplicate the entry.
        sViewRegister.register(this);
        mContentViewManager.onResume();
    }

    /**
     * Sets or resets the output surface on which rendering should occur. The default
     * behaviour (and the one when this method is passed a null pointer for surface) is to
     * use an internal surface, handled by OperaViewBase. To render to a target other
     * than the built in surface, a (valid) Surface object can be passed using this method.
     * Note that it is not allowed to specify such an external Surface without having the
     * view initialised.
     * @param surface
     *          The surface to render to or null to reset
     * @param format
     *          The format of the surface
     * @param width
     *          The width of the surface
     * @param height
     *          The height of the surface
     */
    public void setExternalSurface(Surface surface, int format, int width, int height) {
        // A non-null surface detaches the internal surface view and its callback, so
        // surfaceChanged can no longer replace the external surface on the compositor. A null
        // surface only restores the internal one when it was detached: the compositor is cleared
        // first, then the view is re-added and its callback supplies the new surface once created.
        OperaAndroidUtil.assertMainThread();
        throwIfNotInitialized();
        if (surface != null) {
            if (mSurfaceView.getParent() != null) {
                removeView(mSurfaceView);
                mSurfaceView.getHolder().removeCallback(mSurfaceCallback);
            }
            Log.i("OperaViewBase", "Activating external surface " + surface);
            mCompositorController.setSurface(surface, format, width, height);
        } else if (mSurfaceView.getParent() == null) {
            Log.i("OperaViewBase", "Deactivating external surface");
            mCompositorController.setSurface(null, 0, 0, 0);
            mSurfaceView.getHolder().addCallback(mSurfaceCallback);
            addView(mSurfaceView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Ignores joystick events and scales other motion events into content coordinates.
     * @param event
     * @return False for ignored events, otherwise the result of the default dispatch.
     */
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Joystick events are rejected as unhandled rather than passed on to the children.
        if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) > 0) {
            return false;
        }
        if (mContentViewManager != null) {
            // Transforms the event in place by the inverse content scale; for a 640-pixel-wide
            // view showing 2560-pixel content the scale is 0.25, so a touch at x=100 reaches the
            // content at x=400.
            event.transform(mTouchMatrix);
        }
        return super.dispatchGenericMotionEvent(event);
    }

    /**
     * Ignores joystick events and scales touch events into content coordinates, as the
     * content size may differ from the size of this view.
     * @param event
     * @return False for ignored events, otherwise the result of the default dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) > 0) {
            return false;
        }
        if (mContentViewManager != null) {
            event.transform(mTouchMatrix);
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Finds the part of this view inside the window's visible frame. The global rect is
        // widened to the full view size because getGlobalVisibleRect gives only the clipped
        // visible part.
        getWindowVisibleDisplayFrame(mWindowVisibleFrame);
        getGlobalVisibleRect(mGlobalVisibleRect);
        mGlobalVisibleRect.right = mGlobalVisibleRect.left + getWidth();
        mGlobalVisibleRect.bottom = mGlobalVisibleRect.top + getHeight();
        if (!mWindowVisibleFrame.contains(mGlobalVisibleRect)) {
            // The visible part is converted to view-local coordinates: a view at (0,100) sized
            // 800x600 with the frame ending at y=500 intersects to (0,100,800,500) and is offset
            // to (0,0,800,400). A copy is passed because setViewport keeps the reference and
            // mGlobalVisibleRect is reused on every measure.
            int offsetX = mGlobalVisibleRect.left;
            int offsetY = mGlobalVisibleRect.top;
            mGlobalVisibleRect.intersect(mWindowVisibleFrame);
            mGlobalVisibleRect.offset(-offsetX, -offsetY);
            setViewport(new Rect(mGlobalVisibleRect), mTargetRect);
        } else {
            // A fully visible view gives a null viewport, which clears any reported focused area
            // while keeping the current caret target.
            setViewport(null, mTargetRect);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mContentViewManager != null) {
            // Scale is view pixels per content pixel, for example 640 / 2560 = 0.25 horizontally.
            setContentScale((float) (right - left) / getOperaContentViewManager().getWidth(), (float) (bottom - top) / getOperaContentViewManager().getHeight());
        }
    }

    /**
     * Forwards focus requests to the content view manager.
     * @param direction
     * @param previouslyFocusedRect
     * @return Whether the content view took focus; false when not initialised.
     */
    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        if (mContentViewManager != null) {
            // Direction and previous rectangle are ignored; the manager decides which content view
            // takes focus.
            return mContentViewManager.requestFocus();
        }
        return false;
    }

    @Override
    public void setVisibility(int visibility) {
        // The internal surface view's visibility is kept in step with this view's, once init has
        // made it.
        if (mSurfaceView != null) {
            mSurfaceView.setVisibility(visibility);
        }
        super.setVisibility(visibility);
    }

    /**
     * Throws a NullPointerException exception if the given object is null.
     * @param object
     */
    protected void throwIfNull(Object object) {
        if (object == null) {
            throw new NullPointerException();
        }
    }

    /**
     * Gets the {@link OperaContentViewManager}
     */
    protected OperaContentViewManager getOperaContentViewManager() {
        throwIfNotInitialized();
        return mContentViewManager;
    }

    /**
     * Throws an exception if this view is not initialised.
     */
    protected void throwIfNotInitialized() {
        if (mContentViewManager == null) {
            throw new IllegalStateException("OperaView not initialized");
        }
    }

    /**
     * Throws an exception if this view is already initialised.
     */
    protected void throwIfAlreadyInitialized() {
        if (mContentViewManager != null) {
            throw new IllegalStateException("OperaView already initialized");
        }
    }

    /**
     * Called at the end of init, after the manager and compositor exist and before the view is
     * registered as active.
     */
    protected abstract void onInit();

    /**
     * Called during dispose after the view leaves the register and before the manager, compositor
     * and window are destroyed.
     */
    protected abstract void onDispose();

    /**
     * Serves both as client of the content views and as the manager's callback. Events from the
     * focused view go to the public view or chrome client with this outer view as source; events
     * from any other view fall back to the superclass. Caret bounds are taken from the primary
     * view instead.
     */
    private final class OperaContentViewClientAdapter extends OperaContentViewClient implements OperaContentViewManager.Callback {
        @Override
        public void onPageStarted(OperaContentView view, String url) {
            if (view == mFocusedView) {
                mViewClient.onPageStarted(OperaViewBase.this, url);
            } else {
                super.onPageStarted(view, url);
            }
        }

        @Override
        public void onPageFinished(OperaContentView view, String url) {
            if (view == mFocusedView) {
                mViewClient.onPageFinished(OperaViewBase.this, url);
            } else {
                super.onPageFinished(view, url);
            }
        }

        @Override
        public void onReceivedError(OperaContentView view, int errorCode, String description, String failingUrl) {
            if (view == mFocusedView) {
                // The content view's error code is converted before reaching the public client.
                mViewClient.onReceivedError(OperaViewBase.this, ErrorCodeConversionHelper.convertErrorCode(errorCode), description, failingUrl);
            } else {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        }

        @Override
        public void onNavigationEntryCommitted(OperaContentView view, String url) {
            if (view == mFocusedView) {
                mViewClient.onUrlChanged(OperaViewBase.this, url);
            } else {
                super.onNavigationEntryCommitted(view, url);
            }
        }

        @Override
        public void onSslError(OperaContentView view, OperaSslErrorHandler handler, SslError error) {
            if (view == mFocusedView) {
                mViewClient.onReceivedSslError(OperaViewBase.this, handler, error);
            } else {
                super.onSslError(view, handler, error);
            }
        }

        @Override
        public void onHttpAuthRequested(OperaContentView view, OperaHttpAuthHandler handler, String host, String realm) {
            if (view == mFocusedView) {
                mViewClient.onReceivedHttpAuthRequest(OperaViewBase.this, handler, host, realm);
            } else {
                super.onHttpAuthRequested(view, handler, host, realm);
            }
        }

        @Override
        public boolean onClientCertificateRequested(OperaContentView view, SslClientCertificateCallback callback, String[] keyTypes, Principal[] principals, String host, int port) {
            if (view == mFocusedView) {
                return mViewClient.onReceivedSslClientCertificateRequest(OperaViewBase.this, callback, keyTypes, principals, host, port);
            }
            return super.onClientCertificateRequested(view, callback, keyTypes, principals, host, port);
        }

        @Override
        public boolean onConsoleMessage(OperaContentView view, ConsoleMessage consoleMessage) {
            if (view == mFocusedView) {
                return mChromeClient.onConsoleMessage(consoleMessage);
            }
            return super.onConsoleMessage(view, consoleMessage);
        }

        @Override
        public void onRequestPersistentStorageQuota(OperaContentView view, String host, long quota, OperaPersistentStorageQuotaRequestHandler handler) {
            if (view == mFocusedView) {
                mChromeClient.onRequestPersistentStorageQuotaPermission(host, quota, handler);
            } else {
                super.onRequestPersistentStorageQuota(view, host, quota, handler);
            }
        }

        @Override
        public void onRequestFocus(OperaContentView view) {
            if (view == mFocusedView) {
                mChromeClient.onRequestFocus(OperaViewBase.this);
            } else {
                super.onRequestFocus(view);
            }
        }

        @Override
        public void onCaretBoundsChanged(OperaContentView view, Rect contentScrollBounds) {
            if (view == mPrimaryView) {
                if (contentScrollBounds != null) {
                    // Caret bounds are scaled by the content scale and the device scale factor;
                    // with scale 0.25 and factor 2.0 a left edge of 100 becomes 50. The result is
                    // combined with the viewport last computed by onMeasure.
                    RectF actualContentScrollBounds = new RectF(contentScrollBounds);
                    actualContentScrollBounds.left *= mContentViewManager.getScaleX();
                    actualContentScrollBounds.left *= OperaAndroidUtil.getDeviceScaleFactor();
                    actualContentScrollBounds.top *= mContentViewManager.getScaleY();
                    actualContentScrollBounds.top *= OperaAndroidUtil.getDeviceScaleFactor();
                    actualContentScrollBounds.right *= mContentViewManager.getScaleX();
                    actualContentScrollBounds.right *= OperaAndroidUtil.getDeviceScaleFactor();
                    actualContentScrollBounds.bottom *= mContentViewManager.getScaleY();
                    actualContentScrollBounds.bottom *= OperaAndroidUtil.getDeviceScaleFactor();
                    setViewport(viewportRect, actualContentScrollBounds);
                } else {
                    setViewport(viewportRect, null);
                }
            } else {
                super.onCaretBoundsChanged(view, contentScrollBounds);
            }
        }

        @Override
        public void onEnterFullscreenMode(OperaContentView view) {
            if (view == mFocusedView) {
                mChromeClient.enterFullscreenMode(OperaViewBase.this);
            } else {
                super.onEnterFullscreenMode(view);
            }
        }

        @Override
        public void onExitFullscreenMode(OperaContentView view) {
            if (view == mFocusedView) {
                mChromeClient.exitFullscreenMode(OperaViewBase.this);
            } else {
                super.onExitFullscreenMode(view);
            }
        }

        @Override
        public boolean onNotifyClose(OperaContentView view, boolean dueToUserInput) {
            if (view == mFocusedView) {
                // Returns the negation of shouldCloseWindow, so a client that agrees to close
                // makes this return false.
                return !mChromeClient.shouldCloseWindow(OperaViewBase.this);
            }
            return super.onNotifyClose(view, dueToUserInput);
        }

        @Override
        public void onCloseWindow(OperaContentView view) {
            if (view == mFocusedView) {
                mChromeClient.onCloseWindow(OperaViewBase.this);
            } else {
                super.onCloseWindow(view);
            }
        }

        @Override
        public boolean onJsAlert(OperaContentView view, String url, String message, OperaJsResult result) {
            if (view == mFocusedView) {
                return mChromeClient.onJsAlert(OperaViewBase.this, url, message, result);
            }
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public boolean onJsConfirm(OperaContentView view, String url, String message, OperaJsResult result) {
            if (view == mFocusedView) {
                return mChromeClient.onJsConfirm(OperaViewBase.this, url, message, result);
            }
            return super.onJsConfirm(view, url, message, result);
        }

        @Override
        public boolean onJsPrompt(OperaContentView view, String url, String message, String defaultValue, OperaJsPromptResult result) {
            if (view == mFocusedView) {
                return mChromeClient.onJsPrompt(OperaViewBase.this, url, message, defaultValue, result);
            }
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }

        @Override
        public boolean shouldOverrideUrlLoading(OperaContentView view, String url) {
            if (view == mFocusedView) {
                return mViewClient.shouldOverrideUrlLoading(OperaViewBase.this, url);
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public boolean shouldSuppressOnScreenKeyboard(OperaContentView view) {
            if (view == mFocusedView) {
                return mChromeClient.shouldSuppressOnScreenKeyboard(OperaViewBase.this);
            }
            return super.shouldSuppressOnScreenKeyboard(view);
        }

        @Override
        public boolean shouldCreateWindow(OperaContentView view, String url) {
            if (view == mFocusedView) {
                return mChromeClient.shouldCreateWindow(OperaViewBase.this, url);
            }
            return super.shouldCreateWindow(view, url);
        }

        @Override
        public boolean onCreateWindow(OperaContentView view, boolean isDialog, boolean isUserGesture, long nativeWebContents) {
            if (view == mFocusedView) {
                // The native handle is wrapped so the chrome client receives a package-opaque
                // context instead of a raw long.
                OperaWebContext context = new OperaWebContext(nativeWebContents);
                return mChromeClient.onCreateWindow(OperaViewBase.this, isDialog, isUserGesture, context);
            }
            return super.onCreateWindow(view, isDialog, isUserGesture, nativeWebContents);
        }

        @Override
        public void handleKeyboardEvent(OperaContentView view, KeyEvent keyEvent) {
            if (view == mFocusedView) {
                mViewClient.onUnhandledInputEvent(OperaViewBase.this, keyEvent);
            } else {
                super.handleKeyboardEvent(view, keyEvent);
            }
        }

        @Override
        public void onRenderProcessGone(OperaContentView view) {
            if (view == mFocusedView) {
                mViewClient.onRendererProcessGone(OperaViewBase.this);
            } else {
                super.onRenderProcessGone(view);
            }
        }

        @Override
        public void onPrimaryViewChanged(OperaContentView primaryView) {
            setViews(mFocusedView, primaryView);
        }

        @Override
        public void onFocusedViewChanged(OperaContentView focusedView) {
            setViews(focusedView, mPrimaryView);
        }

        public OperaContentView getPrimaryView() {
            return mPrimaryView;
        }

        /**
         * A view has this adapter as client while it is focused or primary. When one view fills
         * both roles it is attached once and detached only after losing both: if focus moves from
         * A to B while A stays primary, A keeps its client and B gains one.
         */
        private void setViews(OperaContentView focusedView, OperaContentView primaryView) {
            if (focusedView != mFocusedView) {
                if (mFocusedView != mPrimaryView) {
                    detachClient(mFocusedView);
                }
                mFocusedView = focusedView;
                if (mFocusedView != mPrimaryView) {
                    attachClient(mFocusedView);
                }
            }
            if (primaryView != mPrimaryView) {
                if (mPrimaryView != mFocusedView) {
                    detachClient(mPrimaryView);
                }
                mPrimaryView = primaryView;
                if (mPrimaryView != mFocusedView) {
                    attachClient(mPrimaryView);
                }
            }
        }

        private void attachClient(OperaContentView view) {
            if (view != null) {
                view.setClient(this);
            }
        }

        private void detachClient(OperaContentView view) {
            if (view != null) {
                view.setClient(null);
            }
        }

        private OperaContentView mFocusedView;
        private OperaContentView mPrimaryView;
    }

    /**
     * Tracks the views currently active; shared WebKit timers are suspended when the last one is
     * removed and resumed when the first one is added. Because remove reports whether the view was
     * present, unregistering twice suspends at most once.
     */
    private static final class OperaBaseViewRegister {
        public OperaBaseViewRegister() {
        }

        public void unregister(OperaViewBase view) {
            if (mActiveViews.remove(view) && mActiveViews.isEmpty()) {
                ContentViewStatics.setWebKitSharedTimersSuspended(true);
            }
        }

        public void register(OperaViewBase view) {
            if (mActiveViews.isEmpty()) {
                ContentViewStatics.setWebKitSharedTimersSuspended(false);
            }
            mActiveViews.add(view);
        }

        private Set<OperaViewBase> mActiveViews = new HashSet<>();
    }

    private void setContentScale(float scaleX, float scaleY) {
        // The touch matrix holds the inverse so view coordinates map to content coordinates, while
        // the manager receives the forward scale.
        mTouchMatrix.reset();
        mTouchMatrix.setScale(1.0f / scaleX, 1.0f / scaleY);
        mContentViewManager.setScale(scaleX, scaleY);
    }

    private void setViewport(Rect visibleRectGlobal, RectF contentScrollBounds) {
        // Unchanged inputs return early, so repeated measures do not rescroll or renotify.
        if (OperaAndroidUtil.rectsEqual(viewportRect, visibleRectGlobal) && OperaAndroidUtil.rectFsEqual(mTargetRect, contentScrollBounds)) {
            return;
        }
        viewportRect = visibleRectGlobal;
        mTargetRect = contentScrollBounds;
        // Without both a viewport and a caret target there is nothing to keep visible, so any
        // reported focused area is cleared.
        if (viewportRect == null || mTargetRect == null) {
            setFocusedArea(null, null);
            return;
        }
        // Anchors centre the target in the viewport, making x and y the scroll needed; with
        // viewport width 800, target width 200 and target left 500, anchor is 300 and x is 200
        // view pixels, or 400 content pixels at scale 0.5. Offsets under one pixel become zero.
        float anchorX = (viewportRect.width() - mTargetRect.width()) / 2.0f;
        float anchorY = (viewportRect.height() - mTargetRect.height()) / 2.0f;
        float x = mTargetRect.left - anchorX;
        float y = mTargetRect.top - anchorY;
        if (-1.0f < x && x < 1.0f) {
            x = 0.0f;
        } else {
            x /= mContentViewManager.getScaleX();
        }
        if (-1.0f < y && y < 1.0f) {
            y = 0.0f;
        } else {
            y /= mContentViewManager.getScaleY();
        }
        OperaContentView primaryView = mContentViewClientAdapter.getPrimaryView();
        // If scrolling fails and the rounded target is not inside the viewport, the chrome client
        // is told which area is hidden; a missing primary view or a successful scroll clears it.
        if (!(primaryView == null || primaryView.scrollBy(Math.round(x), Math.round(y)))) {
            Rect focusedAreaTargetRect = new Rect();
            mTargetRect.round(focusedAreaTargetRect);
            if (!viewportRect.contains(focusedAreaTargetRect)) {
                setFocusedArea(viewportRect, focusedAreaTargetRect);
                return;
            }
        }
        setFocusedArea(null, null);
    }

    private void setFocusedArea(Rect clientRectGlobal, Rect focusedAreaGlobal) {
        // Compares against the last reported pair so the chrome client is only notified when the
        // visible rect or focused area actually changes.
        if (OperaAndroidUtil.rectsEqual(mReportedVisibleRect, clientRectGlobal) && OperaAndroidUtil.rectsEqual(mReportedFocusedArea, focusedAreaGlobal)) {
            return;
        }
        mReportedVisibleRect = clientRectGlobal;
        mReportedFocusedArea = focusedAreaGlobal;
        mChromeClient.onFocusedAreaVisibilityChanged(OperaViewBase.this, mReportedVisibleRect, mReportedFocusedArea);
    }

    private OperaChromeClient mChromeClient;
    private OperaContentViewClientAdapter mContentViewClientAdapter;
    /**
     * Null before init and after dispose; the initialisation checks test this field.
     */
    private OperaContentViewManager mContentViewManager;
    private Matrix mTouchMatrix;
    private OperaCompositorController mCompositorController;
    private SurfaceHolder.Callback mSurfaceCallback;
    private SurfaceView mSurfaceView;
    private OperaViewClient mViewClient;
    private WindowAndroid mWindowAndroid;
    private Rect mWindowVisibleFrame = new Rect();
    private Rect mGlobalVisibleRect = new Rect();
    /**
     * Visible part of the view in view coordinates, or null when the view is fully visible.
     */
    private Rect viewportRect;
    /**
     * Caret bounds in view pixels from the primary view, or null when there is no caret.
     */
    private RectF mTargetRect;
    private Rect mReportedVisibleRect;
    private Rect mReportedFocusedArea;
    private static OperaBaseViewRegister sViewRegister = new OperaBaseViewRegister();
}
