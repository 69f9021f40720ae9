/*
 * Static helpers for the SDK: a main-thread guard, a display density lookup that native code
 * calls, and equality checks for Rect and RectF that tolerate null.
 */
package com.opera.sdk;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.util.DisplayMetrics;

import org.chromium.base.CalledByNative;
import org.chromium.base.JNINamespace;

@JNINamespace("opera::android")
class OperaAndroidUtil {
    /**
     * Normally all Opera APIs should be called on main application thread.
     * In case any API is called from non-main thread RuntimeException will be thrown.
     */

    public static void assertMainThread(){
        // Comparing Looper instances works because only the main thread's Looper is the main
        // Looper; a thread without a Looper gets null here and also fails.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("Method must be called form Main Thead");
        }
    }

    @CalledByNative
    public static float getDeviceScaleFactor() {
        // Reads through the Opera singleton's stored application context, which is set only in
        // Opera.initialize; before that, getContext() returns null and this call throws.
        DisplayMetrics metrics =
                Opera.getInstance().getContext().getResources().getDisplayMetrics();
        return metrics.density;
    }

    public static boolean rectsEqual(Rect a, Rect b) {
        // Two nulls count as equal and exactly one null as unequal; otherwise Rect.equals compares
        // the four edges.
        if (a != null) {
            return a.equals(b);
        } else if (b != null) {
            return false;
        } else {
            return true;
        }
    }

    public static boolean rectFsEqual(RectF a, RectF b) {
        if (a != null) {
            return a.equals(b);
        } else if (b != null) {
            return false;
        } else {
            return true;
        }
    }
}
