package com.opera.sdk;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

/**
 * Injects simulated input events to the content view layer
 * Events injected are represented as absolute image coordinates.
 * @see OperaContentViewManager
 */
final class OperaInputEventInjector {
    private final View view;

    /**
     * Creates a new instance of OperaInputEventInjector
     * @param view ContentView top-most layer
     */
    public OperaInputEventInjector(View view) {
        this.view = view;
    }

    /**
     * Simulates an interaction with the ContentView
     * @param action The kind of action being performed
     * @param x X axis position
     * @param y Y axis position
     */
    public void injectEvent(int action, int x, int y) {
        long timestamp = SystemClock.uptimeMillis();
        // Down time equals event time, so each injected event stands alone rather than continuing
        // an earlier DOWN.
        MotionEvent event = MotionEvent.obtain(timestamp, timestamp, action, x, y, 0 /*meta state*/);

        // The pointer source makes the hover event acceptable to dispatchGenericMotionEvent()
        // below.
        event.setSource(InputDevice.SOURCE_CLASS_POINTER);

        dispatchEvent(event);
    }

    private void dispatchEvent(MotionEvent event) {
        // Only DOWN, MOVE, UP and HOVER_MOVE are routed. Any other action throws.
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                view.dispatchTouchEvent(event);
                break;
            case MotionEvent.ACTION_HOVER_MOVE:
                // only events from SOURCE_CLASS_POINTER should be injected by
                // the #dispatchGenericMotionEvent method
                view.dispatchGenericMotionEvent(event);
                break;
            default:
                throw new IllegalArgumentException("Action not supported");
        }
    }
}
