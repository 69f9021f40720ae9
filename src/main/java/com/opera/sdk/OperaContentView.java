/*
 * Wraps a Chromium ContentViewCore and its ContentView so native code can place, stack, show,
 * focus and navigate one web page view inside a parent FrameLayout, and it forwards page events to
 * an optional OperaContentViewClient. Either constructor first gets a native web contents handle
 * and then runs initialize. initialize builds the core and the view, wires the key, caret, gesture
 * and load listeners, sets the background colour and bounds, and attaches the compositor layer.
 * Most operations call checkNotDisposed first, so once dispose clears contentView and zeroes the
 * handle they throw IllegalStateException. Native requests for SSL, client certificate, quota,
 * JavaScript dialog and HTTP auth decisions go to the client with a handler that carries the
 * native callback pointer back; with no client, most of them return false or are refused at once.
 */
package com.opera.sdk;

import android.annotation.TargetApi;
import android.graphics.Rect;
import android.net.http.SslError;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

import java.lang.annotation.Annotation;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Map;

import org.chromium.base.CalledByNative;
import org.chromium.base.JNINamespace;
import org.chromium.base.ThreadUtils;
import org.chromium.content.browser.ContentView;
import org.chromium.content.browser.ContentViewClient;
import org.chromium.content.browser.ContentViewCore;
import org.chromium.content.browser.WebContentsObserver;
import org.chromium.content_public.browser.GestureStateListener;
import org.chromium.content_public.browser.JavaScriptCallback;
import org.chromium.content_public.browser.LoadUrlParams;
import org.chromium.content_public.browser.NavigationController;
import org.chromium.net.AndroidPrivateKey;
import org.chromium.net.DefaultAndroidKeyStore;
import org.chromium.ui.base.WindowAndroid;

/**
 * Names the C++ namespace that the generated JNI bindings use for this class's native methods.
 */
@JNINamespace("opera::android")
final class OperaContentView {

    /**
     * Receives the attach, detach and stacking calls for this view's layer, so the compositor
     * order follows the child order in the parent layout.
     */
    private OperaCompositorController compositorController;
    /**
     * Optional listener. Every use checks it for null, so setClient may set or clear it at any
     * time.
     */
    private OperaContentViewClient client;
    /**
     * Invoked on every focus change of contentView without a null check, so a null callback would
     * throw when focus changes.
     */
    private Callback callback;

    private ContentView contentView;
    private ContentViewCore contentViewCore;
    private NavigationController navigationController;
    /**
     * Native handle stored by initialize from the nativeWebContents argument. Zero after dispose,
     * which checkNotDisposed treats as disposed; it is also passed to the native key, SSL and
     * certificate callbacks.
     */
    private long nativeOperaContentView;
    private WebContentsObserver webContentsObserver;

    /**
     * Created lazily by getContentSettings and disposed and cleared by dispose.
     */
    private OperaContentSettings contentSettings;

    /**
     * Last caret rectangle from the content view client, cached so the scroll listener can report
     * it after a scroll.
     */
    private Rect caretBounds;
    /**
     * scrollBy sets this flag and scrollInProgress together. Whichever of the caret and
     * scroll-offset callbacks arrives first clears its own flag without notifying, and the second
     * one reports the caret, so a scrollBy yields one caret notification after both have happened.
     */
    private boolean caretUpdatePending;
    private boolean scrollInProgress;

    /**
     * Host hook run on every focus change of the content view, whether focus was gained or lost.
     */
    public interface Callback {
        void onFocusChanged();
    }

    /**
     * Create new OperaContentView with new web content
     */
    public OperaContentView(FrameLayout parentLayout,
                            WindowAndroid windowAndroid,
                            OperaCompositorController compositorController,
                            Callback callback, long nativeOperaContentViewManager,
                            int initialWidth, int initialHeight, int backgroundColor) {
        // The native side creates fresh web contents at the initial size and returns its handle,
        // which initialize stores in nativeOperaContentView.
        long nativeWebContents = nativeCreateWebContents(this, nativeOperaContentViewManager,
                                                         initialWidth, initialHeight);
        initialize(parentLayout, windowAndroid, compositorController, callback,
                   initialWidth, initialHeight, backgroundColor, nativeWebContents);
    }

    /**
     * Create new OperaContentView with existing web contents
     */
    public OperaContentView(FrameLayout parentLayout,
                            WindowAndroid windowAndroid,
                            OperaCompositorController compositorController,
                            Callback callback, long nativeOperaContentViewManager,
                            int initialWidth, int initialHeight, int backgroundColor,
                            long nativeWebContents) {
        // Binds this wrapper on the native side to web contents that already exist; initialize
        // then stores the same handle.
        nativeCreateOperaContentView(this, nativeOperaContentViewManager, nativeWebContents);
        initialize(parentLayout, windowAndroid, compositorController, callback,
                   initialWidth, initialHeight, backgroundColor, nativeWebContents);
    }

    /**
     * Tears down roughly in reverse of initialize: detaches the layer, removes the view, detaches
     * the observer, disposes the settings, destroys the core and frees the native web contents
     * last. A second call throws IllegalStateException from checkNotDisposed.
     */
    @CalledByNative
    public void dispose() {
        checkNotDisposed();

        compositorController.detachLayer(contentViewCore);

        // The parent is read back from the view rather than stored, so it is right even after the
        // stacking methods have removed and re-added the view.
        FrameLayout parentLayout = (FrameLayout) contentView.getParent();
        parentLayout.removeView(contentView);

        webContentsObserver.detachFromWebContents();
        webContentsObserver = null;

        if (contentSettings != null) {
            contentSettings.dispose();
            contentSettings = null;
        }

        contentViewCore.destroy();
        // Clearing contentView here and zeroing the handle below makes every later
        // checkNotDisposed call throw.
        contentView = null;

        nativeDisposeWebContents(nativeOperaContentView);
        nativeOperaContentView = 0;
    }

    /**
     * Asks the client whether the page may close; with no client the answer is false.
     */
    @CalledByNative
    private boolean onNotifyClose(boolean dueToUserInput) {
        if (client != null)
            return client.onNotifyClose(this, dueToUserInput);
        return false;
    }

    /**
     * Reports the close to the client only; this object is not disposed here.
     */
    @CalledByNative
    private void onClose() {
        if (client != null)
            client.onCloseWindow(this);
    }

    public final void setClient(OperaContentViewClient client) {
        this.client = client;
    }

    /**
     * Applies one rectangle in three places: the layout params, which getX, getY, getWidth and
     * getHeight read back; an immediate layout of the view; and the native compositor layer.
     * Example: setBounds(10, 20, 300, 400) lays the view out at left 10, top 20, right 310 and
     * bottom 420.
     */
    @CalledByNative
    public void setBounds(int x, int y, int width, int height) {
        checkNotDisposed();

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) contentView.getLayoutParams();
        lp.leftMargin = x;
        lp.topMargin = y;
        lp.width = width;
        lp.height = height;
        contentView.setLayoutParams(lp);

        // Sets the frame at once instead of only waiting for the next layout pass; right is x +
        // width and bottom is y + height.
        contentView.layout(x, y, x + width, y + height);

        // Tells the core that the rendering surface now matches the new width and height.
        contentViewCore.onPhysicalBackingSizeChanged(width, height);

        nativeUpdateLayerBounds(contentViewCore.getNativeContentViewCore(), x, y, width, height);
    }

    /**
     * Scales only the native layer; the Android view and its layout params are left as they are.
     */
    public void setLayerScale(float x, float y) {
        checkNotDisposed();
        nativeUpdateLayerScale(contentViewCore.getNativeContentViewCore(), x, y);
    }

    /**
     * Returns false and changes nothing when the core reports that the offset would not scroll,
     * for example at the end of the page. Otherwise it stops any fling, arms both caret flags so
     * the caret is reported once after both callbacks arrive, scrolls, and returns true.
     */
    public boolean scrollBy(int dx, int dy) {
        checkNotDisposed();
        if (contentViewCore.willScrollIfScrollBy(dx, dy)) {
            // Stops a running fling so that it does not keep moving the page on top of this
            // scroll; 0 is passed as the time argument.
            contentViewCore.cancelFling(0);
            caretUpdatePending = true;
            scrollInProgress = true;
            contentViewCore.scrollBy(dx, dy);
            return true;
        }
        return false;
    }

    /**
     * Shared second half of both constructors, and the order matters. The core must exist before
     * the view that wraps it. The core must be initialized before its web contents are read for
     * the observer and the navigation controller. The view must be in the parent before setBounds
     * casts its layout params to FrameLayout.LayoutParams.
     */
    private void initialize(FrameLayout parentLayout,
                            WindowAndroid windowAndroid,
                            OperaCompositorController compositorController, Callback callback,
                            final int initialWidth, final int initialHeight,
                            int backgroundColor, long nativeWebContents) {

        // Stores the web contents handle; the native calls and checkNotDisposed both use this
        // field.
        this.nativeOperaContentView = nativeWebContents;
        this.compositorController = compositorController;
        this.callback = callback;

        contentViewCore = new ContentViewCore(parentLayout.getContext());
        // Turns off the core's automatic scroll of a focused editable field; the client learns the
        // caret position from onCaretBoundsChanged instead.
        contentViewCore.setShouldScrollFocusedEditableNodeIntoView(false);
        contentViewCore.setContentViewClient(new ContentViewClient() {
            @Override
            public boolean shouldOverrideKeyEvent(KeyEvent event) {
                // Lets native code decide whether the key event is handled here; the modifiers
                // argument is always 0.
                return nativeShouldOverrideKeyEvent(OperaContentView.this.nativeOperaContentView,
                                                    event, event.getAction(), 0,
                                                    event.getEventTime(), event.getKeyCode(),
                                                    event.isSystem(), event.getUnicodeChar());
            }

            @Override
            public boolean shouldSuppressOnScreenKeyboard() {
                // The client decides; with no client the ContentViewClient default applies.
                if (client != null)
                    return client.shouldSuppressOnScreenKeyboard(OperaContentView.this);
                return super.shouldSuppressOnScreenKeyboard();
            }

            @Override
            public void onCaretBoundsChanged(Rect caretBounds) {
                // Caches the rectangle before deciding whether to notify, so the scroll listener
                // can later report the newest bounds.
                OperaContentView.this.caretBounds = caretBounds;
                // After scrollBy, the caret is reported here only if the scroll callback has
                // already come; otherwise the scroll listener reports it. Outside scrollBy every
                // change is reported at once.
                if (caretUpdatePending) {
                    caretUpdatePending = false;
                    if (!scrollInProgress) {
                        notifyCaretBounds(OperaContentView.this.caretBounds);
                    }
                } else {
                    notifyCaretBounds(OperaContentView.this.caretBounds);
                }
            }
        });

        contentView = ContentView.newInstance(parentLayout.getContext(), contentViewCore);

        contentView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View view, boolean hasFocus) {
                // Fires for gaining and losing focus alike; hasFocus is not passed on, so the
                // callback must query hasFocus() itself.
                OperaContentView.this.callback.onFocusChanged();
            }
        });

        // Hands the core the stored web contents handle and the window;
        // InternalAccessDelegateProxy wraps the view for the core.
        contentViewCore.initialize(contentView,
                                   new InternalAccessDelegateProxy(contentView),
                                   this.nativeOperaContentView,
                                   windowAndroid);

        contentViewCore.addGestureStateListener(new GestureStateListener() {
            @Override
            public void onScrollOffsetOrExtentChanged(int scrollOffsetY, int scrollExtentY) {
                // Within a scrollBy, the caret is reported only once it has also updated. For any
                // other scroll the client gets null first and then the cached bounds, so it sees a
                // reset even when the bounds did not change.
                if (scrollInProgress) {
                    scrollInProgress = false;
                    if (!caretUpdatePending) {
                        notifyCaretBounds(caretBounds);
                    }
                } else {
                    notifyCaretBounds(null);
                    notifyCaretBounds(caretBounds);
                }
            }
        });

        // Bridges page load events to the client. It is kept in a field so that dispose can detach
        // it from the web contents.
        webContentsObserver = new WebContentsObserver(contentViewCore.getWebContents()) {
            @Override
            public void didStartLoading(String url) {
                if (client != null)
                    client.onPageStarted(OperaContentView.this, url);
            }

            @Override
            public void didStopLoading(String url) {
                if (client != null)
                    client.onPageFinished(OperaContentView.this, url);
            }

            @Override
            public void didFailLoad(boolean isProvisionalLoad,
                                    boolean isMainFrame, int errorCode,
                                    String description, String failingUrl) {
                // isProvisionalLoad and isMainFrame are not passed on, so the client gets subframe
                // failures the same way as main frame failures.
                if (client != null)
                    client.onReceivedError(OperaContentView.this, errorCode, description, failingUrl);
            }

            @Override
            public void navigationEntryCommitted() {
                // The URL sent is whatever the web contents reports at commit time, read through
                // getUrl.
                if (client != null)
                    client.onNavigationEntryCommitted(OperaContentView.this,
                                                      OperaContentView.this.getUrl());
            }

            @Override
            public void renderProcessGone(boolean wasOomProtected) {
                if (client != null)
                    client.onRenderProcessGone(OperaContentView.this);
            }
        };

        // Cached once here; the navigation methods below all go through this controller.
        navigationController = contentViewCore.getWebContents().getNavigationController();

        // Sets the native layer's background colour before the layer is attached to the
        // compositor.
        nativeUpdateLayerBackgroundColor(contentViewCore.getNativeContentViewCore(),
                                         backgroundColor);

        // Adding the view with no explicit params gives it FrameLayout layout params, which
        // setBounds, getX and the other getters cast and use.
        parentLayout.addView(contentView);

        setBounds(0, 0, initialWidth, initialHeight);

        // The layer is attached last, after its bounds are set, so the compositor gets it already
        // sized.
        this.compositorController.attachLayer(contentViewCore);
    }

    /**
     * Returns the leftMargin last written by setBounds, not the position from a layout pass.
     */
    @CalledByNative
    private int getX() {
        checkNotDisposed();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) contentView.getLayoutParams();
        return lp.leftMargin;
    }

    @CalledByNative
    private int getY() {
        checkNotDisposed();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) contentView.getLayoutParams();
        return lp.topMargin;
    }

    @CalledByNative
    private int getWidth() {
        checkNotDisposed();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) contentView.getLayoutParams();
        // Returns the width last set by setBounds, which initialize always calls with the initial
        // size.
        return lp.width;
    }

    @CalledByNative
    private int getHeight() {
        checkNotDisposed();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) contentView.getLayoutParams();
        return lp.height;
    }

    /**
     * Moves the view to the end of the parent's child list so it is drawn last, asks for layout
     * and redraw, then moves the compositor layer to the top so the two orders match.
     */
    @CalledByNative
    private void stackAtTop() {
        checkNotDisposed();

        contentView.bringToFront();

        contentView.requestLayout();
        contentView.invalidate();

        compositorController.stackLayerAtTop(contentViewCore);
    }

    /**
     * Re-adding at index 0 makes the view the first child, so it is drawn beneath its siblings;
     * the compositor layer is then moved to the bottom to match.
     */
    @CalledByNative
    private void stackAtBottom() {
        checkNotDisposed();

        FrameLayout parentLayout = (FrameLayout) contentView.getParent();

        parentLayout.removeView(contentView);
        parentLayout.addView(contentView, 0);

        contentView.requestLayout();
        contentView.invalidate();

        compositorController.stackLayerAtBottom(contentViewCore);
    }

    @CalledByNative
    private void stackAbove(OperaContentView anchorView) {
        checkNotDisposed();

        FrameLayout parentLayout = (FrameLayout) contentView.getParent();

        parentLayout.removeView(contentView);

        // Index is taken after removal so that it reflects the remaining children.
        int anchorIndex = anchorView.getStackIndex();

        // Example with children [A, B, C], moving A above B: after removal the list is [B, C], B
        // is at 0 and A goes in at 1, giving [B, A, C]. Taking B's index before removal would give
        // 1, and A would land after C.
        parentLayout.addView(contentView, anchorIndex + 1);

        contentView.requestLayout();
        contentView.invalidate();

        // getStackIndex on the anchor also runs checkNotDisposed on it, so a disposed anchor
        // throws, but only after this view has already been removed from its parent.
        compositorController.stackLayerAbove(contentViewCore, anchorView.contentViewCore);
    }

    @CalledByNative
    private void stackBelow(OperaContentView anchorView) {
        checkNotDisposed();

        FrameLayout parentLayout = (FrameLayout) contentView.getParent();

        parentLayout.removeView(contentView);

        // Index is taken after removal so that it reflects the remaining children.
        int anchorIndex = anchorView.getStackIndex();

        // Example with children [A, B, C], moving C below B: after removal the list is [A, B], B
        // is at 1, and inserting C at 1 gives [A, C, B].
        parentLayout.addView(contentView, anchorIndex);

        contentView.requestLayout();
        contentView.invalidate();

        compositorController.stackLayerBelow(contentViewCore, anchorView.contentViewCore);
    }

    /**
     * Gives the view's position in the parent's child list, used as the anchor position by
     * stackAbove and stackBelow.
     */
    private int getStackIndex() {
        checkNotDisposed();
        FrameLayout parentLayout = (FrameLayout) contentView.getParent();
        return parentLayout.indexOfChild(contentView);
    }

    @CalledByNative
    public void setFocus() {
        checkNotDisposed();
        // A focus change here runs the focus listener and so Callback.onFocusChanged.
        contentView.requestFocus();
    }

    @CalledByNative
    public void clearFocus() {
        checkNotDisposed();
        contentView.clearFocus();
    }

    @CalledByNative
    public boolean hasFocus() {
        checkNotDisposed();
        // isFocused is true only when the view itself holds focus, not when a descendant does.
        return contentView.isFocused();
    }

    @CalledByNative
    public boolean isVisible() {
        checkNotDisposed();
        // Only VISIBLE counts, so this returns false after hide, which sets INVISIBLE.
        return contentView.getVisibility() == View.VISIBLE;
    }

    /**
     * Keeps three states in step: Android visibility, the core's shown state and the native
     * layer's visibility; hide reverses all three.
     */
    @CalledByNative
    public void show() {
        checkNotDisposed();
        contentView.setVisibility(View.VISIBLE);
        contentViewCore.onShow();
        nativeUpdateLayerVisibility(contentViewCore.getNativeContentViewCore(), true);
    }

    @CalledByNative
    public void hide() {
        checkNotDisposed();
        // INVISIBLE rather than GONE keeps the view's place in the parent's layout.
        contentView.setVisibility(View.INVISIBLE);
        contentViewCore.onHide();
        nativeUpdateLayerVisibility(contentViewCore.getNativeContentViewCore(), false);
    }

    public String getTitle() {
        checkNotDisposed();
        return contentViewCore.getWebContents().getTitle();
    }

    public String getUrl() {
        checkNotDisposed();
        return contentViewCore.getWebContents().getUrl();
    }

    @CalledByNative
    public void loadUrl(String url) {
        checkNotDisposed();

        // The text is first run through native URL fixup with an empty second argument, so the
        // loaded URL may differ from the one given.
        url = nativeFixupUrl(url, "");
        LoadUrlParams params = new LoadUrlParams(url);
        // Both load methods pass the same user agent override value.
        params.setOverrideUserAgent(2);
        navigationController.loadUrl(params);
    }

    public void loadUrlWithHeaders(String url, Map<String, String> requestHeaders) {
        checkNotDisposed();

        url = nativeFixupUrl(url, "");
        LoadUrlParams params = new LoadUrlParams(url);
        params.setOverrideUserAgent(2);
        // The extra headers are added only for this load; later loads through loadUrl send none.
        params.setExtraHeaders(requestHeaders);
        navigationController.loadUrl(params);
    }

    @CalledByNative
    public void reload() {
        checkNotDisposed();
        navigationController.reload(false);
    }

    @CalledByNative
    public void stopLoading() {
        checkNotDisposed();
        contentViewCore.getWebContents().stop();
    }

    /**
     * The offset is relative to the current entry: negative goes back and positive goes forward.
     */
    @CalledByNative
    public boolean canMoveInHistory(int offset) {
        checkNotDisposed();
        return navigationController.canGoToOffset(offset);
    }

    @CalledByNative
    public void moveInHistory(int offset) {
        checkNotDisposed();
        navigationController.goToOffset(offset);
    }

    public void clearHistory() {
        checkNotDisposed();
        navigationController.clearHistory();
    }

    public void clearCache(boolean includeDiskFiles) {
        checkNotDisposed();
        // The native call gets no handle for this view, only the flag.
        nativeClearCache(includeDiskFiles);
    }

    /**
     * Creates the settings on first use and returns the same object after that until dispose
     * clears it.
     */
    public OperaContentSettings getContentSettings() {
        checkNotDisposed();

        if (contentSettings == null)
            contentSettings = new OperaContentSettings(this);
        return contentSettings;
    }

    /**
     * A null resultCallback passes a null JavaScriptCallback, so no result is delivered. Otherwise
     * the result string, which arrives JSON encoded, is forwarded as it is.
     */
    public void evaluateJavaScript(String script, final ValueCallback<String> resultCallback) {
        checkNotDisposed();

        JavaScriptCallback callback = null;
        if (resultCallback != null) {
            callback = new JavaScriptCallback() {
                public void handleJavaScriptResult(String jsonResult) {
                    resultCallback.onReceiveValue(jsonResult);
                }
            };
        }
        contentViewCore.getWebContents().evaluateJavaScript(script, callback);
    }

    /**
     * On API 17 and later, only methods annotated with JavascriptInterface are exposed; on older
     * releases no annotation is required, so all public methods of the object are exposed.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void addJavascriptInterface(Object object, String name) {
        checkNotDisposed();

        Class<? extends Annotation> requiredAnnotation = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            requiredAnnotation = JavascriptInterface.class;
        contentViewCore.addPossiblyUnsafeJavascriptInterface(object, name, requiredAnnotation);
    }

    public void removeJavascriptInterface(String name) {
        checkNotDisposed();
        contentViewCore.removeJavascriptInterface(name);
    }

    public void clearSslPreferences() {
        checkNotDisposed();
        navigationController.clearSslPreferences();
    }

    /**
     * Converts the DER bytes from native code through SslUtil; this runs without a disposal check.
     */
    public OperaSslCertificate getCertificate() {
        return SslUtil.toOperaSslCertificate(nativeGetCertificate(nativeOperaContentView));
    }

    /**
     * A null chain from native code gives null. Otherwise each DER entry is converted in order, so
     * the array has the same length and order as the native chain.
     */
    public OperaSslCertificate[] getCertificateChain() {
        byte[][] encodedChain = nativeGetCertificateChain(nativeOperaContentView);
        if (encodedChain == null)
            return null;

        OperaSslCertificate[] certs = new OperaSslCertificate[encodedChain.length];
        for (int i = 0; i < encodedChain.length; ++i)
            certs[i] = SslUtil.toOperaSslCertificate(encodedChain[i]);
        return certs;
    }

    /**
     * Pauses the native side and then hides the core; resume mirrors this with the native resume
     * followed by onShow.
     */
    public void pause() {
        checkNotDisposed();
        nativePause(contentViewCore.getNativeContentViewCore());
        contentViewCore.onHide();
    }

    public void resume() {
        checkNotDisposed();
        nativeResume(contentViewCore.getNativeContentViewCore());
        contentViewCore.onShow();
    }

    /**
     * Builds a handler bound to the native callback pointer, then offers it to the client. The
     * do-while(false) block lets each missing prerequisite break out: no client, or DER bytes that
     * SslUtil cannot turn into a certificate, leads to an immediate cancel. Once the client has
     * the handler, the answer is left to it.
     */
    @CalledByNative
    private void allowCertificateError(int certError, byte[] derBytes, String url,
                                       final long callbackPtr) {
        OperaSslErrorHandler handler = new OperaSslErrorHandler() {
            @Override
            public void proceed() {
                // Posts the answer to the UI thread, so the native callback runs there on
                // whichever thread the client answers.
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        nativeRunAllowSslErrorCallback(OperaContentView.this.nativeOperaContentView,
                                                       callbackPtr, true);
                    }
                });
            }

            @Override
            public void cancel() {
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        nativeRunAllowSslErrorCallback(OperaContentView.this.nativeOperaContentView,
                                                       callbackPtr, false);
                    }
                });
            }
        };

        boolean decisionDeferred = false;
        do {
            if (client == null)
                break;

            OperaSslCertificate cert = SslUtil.toOperaSslCertificate(derBytes);
            if (cert == null)
                break;

            SslError error = SslUtil.createSslError(certError, cert, url);
            client.onSslError(this, handler, error);
            // The flag is set only after onSslError returns, so the fallback cancel below does not
            // run once the client has the handler.
            decisionDeferred = true;
        } while (false);

        if (!decisionDeferred)
            handler.cancel();
    }

    private static native
        void nativeRunAllowSslErrorCallback(long nativeOperaContentViewPtr, long callbackPtr,
                                            boolean proceed);

    /*
     * Select the client certificate to use in response to a request.
     */
    @CalledByNative
    protected boolean selectClientCertificate(final long callbackPtr, String[] keyTypes,
            byte[][] asn1DerEncodedPrincipals, String host, int port) {
        // Checks disposal and the main thread before anything else. Returns false with no client;
        // otherwise returns the client's own result, and the client answers later through the
        // callback built below.
        checkNotDisposed();

        OperaAndroidUtil.assertMainThread();

        // No client associated with this view.
        if (client == null)
            return false;

        // Turns the ASN.1 DER encoded issuer names into Principal objects for the client.
        Principal[] principals = SslUtil.toPrincipals(asn1DerEncodedPrincipals);

        SslClientCertificateCallback callback = new SslClientCertificateCallback() {
            @Override
            public void proceed(X509Certificate[] chain, PrivateKey key) {
                // A null key, a null chain or an empty chain is rejected on the caller's thread,
                // before anything is posted to the UI thread.
                if (key == null || chain == null || chain.length == 0) {
                    throw new IllegalArgumentException("Illegal arguments passed to SslClientCertificateCallback.proceed()");
                }

                // Provide the callback with all the information required to actually use the
                // certificate.
                byte[][] encodedChain;
                try {
                    // An encoding failure becomes an IllegalArgumentException that keeps the
                    // original as its cause.
                    encodedChain = SslUtil.toEncodedBytes(chain);
                } catch (CertificateEncodingException e) {
                    throw new IllegalArgumentException("Unencodable certificate passed to SslClientCertificateCallback.proceed()", e);
                }
                // Wraps the key for native use through the static key store shared by all
                // instances.
                final AndroidPrivateKey privateKey =
                    androidKeyStore.createKey(key);
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        nativeRunCertificateSelectCallback(OperaContentView.this.nativeOperaContentView,
                                                           callbackPtr,
                                                           encodedChain,
                                                           privateKey);
                    }
                });
            }
            @Override
            public void cancel() {
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Cancel sends null for both the chain and the key under the same callback
                        // pointer.
                        nativeRunCertificateSelectCallback(OperaContentView.this.nativeOperaContentView,
                                                           callbackPtr, null, null);
                    }
                });
            }
        };
        // Inform the client by dispatching the callback
        return client.onClientCertificateRequested(this, callback, keyTypes, principals, host, port);
    }

    private static native
        void nativeRunCertificateSelectCallback(long nativeOperaContentViewPtr, long callbackPtr,
                byte[][] encodedChain, AndroidPrivateKey pkey);

    /**
     * Returns the handle without a disposal check; it is 0 after dispose.
     */
    protected long getNativeContentView() {
        return nativeOperaContentView;
    }

    /**
     * Check that OperaContentView was not disposed
     * @throws IllegalStateException
     */
    private void checkNotDisposed() {
        // Either marker counts as disposed: a null contentView or a zero handle.
        if (contentView == null || nativeOperaContentView == 0)
            throw new IllegalStateException("OperaContentView disposed");
    }

    /**
     * With no client the request is denied at once; otherwise the client answers later through
     * allow or deny.
     */
    @CalledByNative
    private void requestPersistentStorageQuota(String host, long quota, final long callbackPtr) {
        if (client != null) {
            client.onRequestPersistentStorageQuota(this, host, quota,
                           new OperaPersistentStorageQuotaRequestHandler() {
                               @Override
                               public void allow() {
                                   respondToQuotaRequest(callbackPtr, true);
                               }

                               @Override
                               public void deny() {
                                   respondToQuotaRequest(callbackPtr, false);
                               }
                           });
        } else {
            respondToQuotaRequest(callbackPtr, false);
        }
    }

    /**
     * Posts to the UI thread; the native call gets only the callback pointer and the decision, not
     * this view's handle.
     */
    private void respondToQuotaRequest(final long callbackPtr, final boolean allow) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                nativeRunRequestQuotaPermissionCallback(callbackPtr, allow);
            }
        });
    }

    @CalledByNative
    private boolean onConsoleMessage(int messageLevel, String message,
                                     int lineNumber, String sourceId) {
        // The level is mapped before the client check, so an unknown level is logged even when
        // there is no client.
        ConsoleMessage.MessageLevel level = toMessageLevel(messageLevel);

        if (client == null)
            return false;

        return client.onConsoleMessage(this, new ConsoleMessage(message, sourceId, lineNumber, level));
    }

    /**
     * Maps native levels 0 to TIP, 1 to LOG, 2 to WARNING and 3 to ERROR. Any other value, for
     * example 7, logs a warning and becomes DEBUG.
     */
    private static ConsoleMessage.MessageLevel toMessageLevel(int messageLevel) {
        ConsoleMessage.MessageLevel level = ConsoleMessage.MessageLevel.DEBUG;
        switch(messageLevel) {
            case 0:
                level = ConsoleMessage.MessageLevel.TIP;
                break;
            case 1:
                level = ConsoleMessage.MessageLevel.LOG;
                break;
            case 2:
                level = ConsoleMessage.MessageLevel.WARNING;
                break;
            case 3:
                level = ConsoleMessage.MessageLevel.ERROR;
                break;
            default:
                Log.w("OperaContentView", "Unknown message level, defaulting to DEBUG");
                break;
        }
        return level;
    }

    @CalledByNative
    private void onReceivedHttpAuthRequest(OperaHttpAuthHandler handler, String host,
                                           String realm) {
        // With no client the handler is cancelled, so the request still gets an answer.
        if (client != null)
            client.onHttpAuthRequested(this, handler, host, realm);
        else
            handler.cancel();
    }

    @CalledByNative
    private void onRequestFocus() {
        if (client != null)
            client.onRequestFocus(this);
    }

    @CalledByNative
    private void enterFullscreenMode() {
        if (client != null)
            client.onEnterFullscreenMode(this);
    }

    @CalledByNative
    private void exitFullscreenMode() {
        if (client != null)
            client.onExitFullscreenMode(this);
    }

    /**
     * Returns false with no client, otherwise the client's result. The page URL given to the
     * client is the current web contents URL from getUrl.
     */
    @CalledByNative
    private boolean onJavaScriptConfirm(String url, String message,
                                        final long callbackId) {
        if (client == null)
            return false;

        return client
            .onJsConfirm(this,
               getUrl(),
               message,
               new OperaJsResult() {
                   @Override
                   public void confirm() {
                       // The answer must come on the main thread. assertMainThread checks this,
                       // and then the native callback is run directly with the dialog id.
                       OperaAndroidUtil.assertMainThread();
                       nativeRunJavaScriptConfirmOrAlertCallback(true, callbackId);
                   }

                   @Override
                   public void cancel() {
                       OperaAndroidUtil.assertMainThread();
                       nativeRunJavaScriptConfirmOrAlertCallback(false, callbackId);
                   }
               });
    }

    /**
     * Same flow as onJavaScriptConfirm. confirm sends true and cancel sends false to the shared
     * confirm-or-alert native callback.
     */
    @CalledByNative
    private boolean onJavaScriptAlert(String url, String message,
                                      final long callbackId) {
        if (client == null)
            return false;

        return client
            .onJsAlert(this,
               getUrl(),
               message,
               new OperaJsResult() {
                   @Override
                   public void confirm() {
                       OperaAndroidUtil.assertMainThread();
                       nativeRunJavaScriptConfirmOrAlertCallback(true, callbackId);
                   }

                   @Override
                   public void cancel() {
                       OperaAndroidUtil.assertMainThread();
                       nativeRunJavaScriptConfirmOrAlertCallback(false, callbackId);
                   }
               });
    }

    private static native
        void nativeRunJavaScriptConfirmOrAlertCallback(boolean ok, long callbackId);

    /**
     * Same flow as the confirm dialog, but the result carries text: confirm sends the user's
     * string with true, and cancel sends an empty string with false.
     */
    @CalledByNative
    private boolean onJavaScriptPrompt(String url, String message,
                                       String defaultValue, final long callbackId) {
        if (client == null)
            return false;

        return client
            .onJsPrompt(this,
               getUrl(),
               message,
               defaultValue,
               new OperaJsPromptResult() {
                   @Override
                   public void confirm(String stringResult) {
                       OperaAndroidUtil.assertMainThread();
                       nativeRunJavaScriptPromptCallback(true, stringResult, callbackId);
                   }

                   @Override
                   public void cancel() {
                       OperaAndroidUtil.assertMainThread();
                       nativeRunJavaScriptPromptCallback(false, "", callbackId);
                   }
               });
    }

    private static native
        void nativeRunJavaScriptPromptCallback(boolean ok, String stringResult, long callbackId);

    /**
     * Returns false with no client; otherwise returns the client's answer for this URL.
     */
    @CalledByNative
    private boolean shouldOverrideUrlLoading(String url) {
        if (client == null)
            return false;

        return client.shouldOverrideUrlLoading(this, url);
    }

    @CalledByNative
    private boolean shouldCreateWindow(String url) {
        if (client == null)
            return false;

        return client.shouldCreateWindow(this, url);
    }

    /**
     * The new contents' native handle is passed on as it is; the second constructor accepts such a
     * handle.
     */
    @CalledByNative
    private boolean onCreateWindow(boolean dialog, boolean userGesture, long nativeWebContents) {
        if (client == null)
            return false;

        return client.onCreateWindow(this, dialog, userGesture, nativeWebContents);
    }

    /**
     * Single path for caret reports to the client. The scroll listener sends null through it
     * before the cached bounds.
     */
    private void notifyCaretBounds(Rect caretBounds) {
        if (client != null)
            client.onCaretBoundsChanged(this, caretBounds);
    }

    /**
     * Forwards key events from native code; without a client they are dropped.
     */
    @CalledByNative
    private void handleKeyboardEvent(KeyEvent event) {
        if (client != null)
            client.handleKeyboardEvent(this, event);
    }

    /**
     * Create new native web contents.
     * @param initialWidth Initial width for new web contents window.
     * @param initialHeight Initial height for new web contents window.
     * @return Newly created native web contents.
     */
    private static native long nativeCreateWebContents(OperaContentView caller,
                                                       long nativeOperaContentViewManager,
                                                       int initialWidth, int initialHeight);

    private static native
        void nativeCreateOperaContentView(OperaContentView caller,
                                          long nativeOperaContentViewManager,
                                          long nativeWebContents);
    /**
     * Frees the native object for the given handle; dispose calls it last and then zeroes the
     * field.
     */
    private static native void nativeDisposeWebContents(long nativeOperaContentViewPtr);

    private static native void nativeUpdateLayerBackgroundColor(long nativeContentViewCorePtr,
                                                                int backgroundColor);
    private static native void nativeUpdateLayerBounds(long nativeContentViewCorePtr,
                                                       int x, int y, int width, int height);
    private static native void nativeUpdateLayerScale(long nativeContentViewCorePtr,
                                                      float x, float y);
    private static native void nativeUpdateLayerVisibility(long nativeContentViewCorePtr,
                                                           boolean visible);

    private static native void nativePause(long nativeContentViewCorePtr);
    private static native void nativeResume(long nativeContentViewCorePtr);

    private static native void nativeRunRequestQuotaPermissionCallback(long callbackPtr,
                                                                       boolean allow);

    private static native String nativeFixupUrl(String url, String target);

    private static native void nativeClearCache(boolean includeDiskFiles);

    /**
     * Receives both the KeyEvent and its unpacked fields; shouldOverrideKeyEvent always passes 0
     * for modifiers.
     */
    private static native boolean nativeShouldOverrideKeyEvent(long nativeOperaContentViewPtr,
                                                               KeyEvent originalEvent, int action,
                                                               int modifiers, long timestamp,
                                                               int keyCode, boolean isSystemKey,
                                                               int unicodeChar);

    private static native byte[] nativeGetCertificate(long nativeOperaContentViewPtr);
    private static native byte[][] nativeGetCertificateChain(long nativeOperaContentViewPtr);

    /**
     * Shared by all instances; it creates the AndroidPrivateKey wrappers sent with client
     * certificate answers.
     */
    private static final DefaultAndroidKeyStore androidKeyStore =
            new DefaultAndroidKeyStore();
}
