/*
 * Stand-in for the browser engine's native library (a host that is not rebuilt here): Robolectric
 * serves the native methods of com.opera.sdk from these shadows. They keep handles and state and
 * call back the @CalledByNative methods as the engine would; no renderer, no network.
 */
package com.opera.sdk;

import java.util.HashMap;
import java.util.Map;

import org.chromium.net.X509Util;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The engine's state shared by the shadows, and the way they call back into the Java side. */
public final class StandInEngine {
    /** One compositor layer, as set through the content view natives. */
    public static final class Layer {
        public int backgroundColor;
        public int x;
        public int y;
        public int width;
        public int height;
        public float scaleX = 1f;
        public float scaleY = 1f;
        public boolean visible = true;
        public boolean paused;
    }

    static final Map<Long, OperaContentViewManager> managers = new HashMap<>();
    /** Content views by their web contents handle, which is their native pointer. */
    static final Map<Long, OperaContentView> views = new HashMap<>();
    static final Map<Long, OperaContentViewManager> managerOfView = new HashMap<>();
    static final Map<Long, Layer> layers = new HashMap<>();
    /** The answers given to the engine, by callback id or handle. */
    static final Map<Long, Object[]> answers = new HashMap<>();

    private StandInEngine() {
    }

    public static OperaContentView view(long handle) {
        return views.get(handle);
    }

    public static Layer layer(long contentViewCoreHandle) {
        Layer layer = layers.get(contentViewCoreHandle);
        if (layer == null) {
            layer = new Layer();
            layers.put(contentViewCoreHandle, layer);
        }
        return layer;
    }

    static void answer(long id, Object... answer) {
        answers.put(id, answer);
    }

    /** The answer given for a callback id or handle, or null while none was given. */
    public static Object[] answerFor(long id) {
        return answers.get(id);
    }

    /** Calls a method of the Java side, private ones too, as JNI does. */
    public static <T> T call(Object target, String method, ClassParameter<?>... args) {
        return ReflectionHelpers.callInstanceMethod(target, method, args);
    }

    static void reset() {
        managers.clear();
        views.clear();
        managerOfView.clear();
        layers.clear();
        answers.clear();
        ShadowOperaBookmarkManager.sManagers.clear();
        ShadowOperaHistoryManager.sManagers.clear();
        standin.ShadowOperaCookieManager.sCookies.removeAll();
        X509Util.setUseCustomRootCertificates(false);
        X509Util.clearCustomRootCertificates();
        ReflectionHelpers.setStaticField(OperaTvStoreRecommendationService.class, "lastUpdateTime", 0L);
        ReflectionHelpers.setStaticField(OperaTvStoreRecommendationService.class, "postedCount", 0);
    }
}
