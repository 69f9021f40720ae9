/*
 * Android view that shows TV Store content through a native peer. Each constructor loads the
 * configuration. onInit creates the native object from the content view pointer, base URL and
 * model and keeps its handle, which the launch methods use and onDispose releases. startApp and
 * startPortal both check initialisation first and then start the recommendation service. Key
 * events are remapped before the superclass sees them, and the native side's close and blocked-URL
 * callbacks are passed on to a replaceable client.
 */
package com.opera.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import org.chromium.base.CalledByNative;
import org.chromium.base.JNINamespace;

@JNINamespace("opera::android")
public class OperaTvStoreView extends OperaViewBase {
    /**
     * This client receives the native callbacks until setOperaTvStoreClient replaces it.
     */
    private OperaTvStoreClient client = new DefaultTvStoreClient();
    private final OperaTvStoreConfig config;

    public OperaTvStoreView(Context context) {
        this(context, null);
    }

    public OperaTvStoreView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OperaTvStoreView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        config = OperaTvStoreConfig.create(context);
    }

    /**
     * Launch the specified TVStore application instance.
     *
     * @param appUrl Application url, prepended with https or otvs://.
     */
    public void startApp(String appUrl) {
        throwIfNotInitialized();
        // Convert otvs url to https
        if (appUrl.startsWith("otvs:")) {
            appUrl = "https:" + appUrl.substring("otvs:".length());
        }
        // When the native side rejects the URL a RuntimeException is thrown, and the
        // recommendation service is not started.
        if (!nativeLaunchRunApiUrl(nativeHandle, appUrl)) {
            throw new RuntimeException("TvStore Application url is invalid.");
        }
        OperaTvStoreRecommendationService.ensureRecommendationsActive(getContext());
    }

    /**
     * Show the TVStore portal.
     */
    public void startPortal() {
        throwIfNotInitialized();
        nativeLaunchPortal(nativeHandle);

        OperaTvStoreRecommendationService.ensureRecommendationsActive(getContext());
    }

    public void setOperaTvStoreClient(OperaTvStoreClient operaTvStoreClient) {
        throwIfNull(operaTvStoreClient);
        client = operaTvStoreClient;
    }

    @Override
    protected void onInit() {
        // The handle stored here is what every later native call receives, so the launch methods
        // work only after onInit has run.
        nativeHandle = nativeInit(this, getOperaContentViewManager().getNativePointer(), config.getBaseUrl(), config.getModel());
    }

    @Override
    protected void onDispose() {
        nativeDispose(nativeHandle);
    }

    /**
     * Copies every field of the event and changes only the key code, so timing, repeat count and
     * source are kept.
     */
    private KeyEvent withKeyCode(KeyEvent event, int keyCode) {
        return new KeyEvent(
                event.getDownTime(), event.getEventTime(), event.getAction(),
                keyCode, event.getRepeatCount(), event.getMetaState(),
                event.getDeviceId(), event.getScanCode(), event.getFlags(),
                event.getSource());
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // The state flips only on key down, so a down and its up both map to the same
                // code. Starting from false, the first press sends PLAY for down and up, and the
                // second sends PAUSE.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    playing = !playing;
                }
                event = withKeyCode(event, playing ? KeyEvent.KEYCODE_MEDIA_PLAY : KeyEvent.KEYCODE_MEDIA_PAUSE);
                break;

            // F1 to F4 act as the red, green, yellow and blue programme keys
            case KeyEvent.KEYCODE_F1:
                event = withKeyCode(event, KeyEvent.KEYCODE_PROG_RED);
                break;
            case KeyEvent.KEYCODE_F2:
                event = withKeyCode(event, KeyEvent.KEYCODE_PROG_GREEN);
                break;
            case KeyEvent.KEYCODE_F3:
                event = withKeyCode(event, KeyEvent.KEYCODE_PROG_YELLOW);
                break;
            case KeyEvent.KEYCODE_F4:
                event = withKeyCode(event, KeyEvent.KEYCODE_PROG_BLUE);
                break;

            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
                // Back and Escape are delivered as Delete.
                event = withKeyCode(event, KeyEvent.KEYCODE_DEL);
                break;
        }
        // Keys without a case above pass through unchanged.
        return super.dispatchKeyEvent(event);
    }

    @SuppressWarnings("unused")
    @CalledByNative
    private void onAppClosed() {
        client.onAppClosed();
    }

    @SuppressWarnings("unused")
    @CalledByNative
    private void onPortalClosed() {
        client.onPortalClosed();
    }

    @SuppressWarnings("unused")
    @CalledByNative
    private void onUrlBlocked(String url) {
        client.onUrlBlocked(url);
    }

    // Native methods
    private static native long nativeInit(OperaTvStoreView instance, long contentViewHandle, String baseUrl, String model);

    private native void nativeDispose(long handle);

    private native boolean nativeLaunchRunApiUrl(long nativeHandle, String url);

    private native void nativeLaunchPortal(long nativeHandle);

    /**
     * Zero until onInit stores the handle returned by nativeInit.
     */
    private long nativeHandle;

    // keyevent
    private boolean playing = false;
}
