/*
 * Stand-in for the browser engine's native library (a host that is not rebuilt here): Robolectric
 * serves the native methods of com.opera.sdk from these shadows. They keep handles and state and
 * call back the @CalledByNative methods as the engine would; no renderer, no network.
 */
package com.opera.sdk;

import android.graphics.Color;
import android.net.Uri;

import org.chromium.base.NativeHandles;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The engine's TV store: one content view that shows the portal or a store app. */
@Implements(value = OperaTvStoreView.class, isInAndroidSdk = false)
public class ShadowOperaTvStoreView extends ShadowViewGroup {
    private OperaContentView contentView;
    private String baseUrl;

    @Implementation
    protected static long nativeInit(OperaTvStoreView instance, long nativeContentViewManager, String baseUrl, String model) {
        ShadowOperaTvStoreView shadow = Shadow.extract(instance);
        OperaContentViewManager manager = StandInEngine.managers.get(nativeContentViewManager);
        long view = StandInEngine.<Long>call(manager, "addEmptyView", ClassParameter.from(int.class, Color.BLACK));
        shadow.contentView = StandInEngine.view(view);
        shadow.baseUrl = baseUrl;
        return NativeHandles.next();
    }

    @Implementation
    protected void nativeDispose(long handle) {
        contentView = null;
    }

    @Implementation
    protected void nativeLaunchPortal(long handle) {
        contentView.loadUrl(baseUrl);
    }

    /** Runs only https URLs on the store server's host. */
    @Implementation
    protected boolean nativeLaunchRunApiUrl(long handle, String url) {
        Uri uri = Uri.parse(url);
        if (!"https".equals(uri.getScheme()) || !Uri.parse(baseUrl).getHost().equals(uri.getHost())) {
            return false;
        }
        contentView.loadUrl(url);
        return true;
    }

    public OperaContentView getContentView() {
        return contentView;
    }
}
