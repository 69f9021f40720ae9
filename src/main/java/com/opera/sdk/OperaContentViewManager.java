package com.opera.sdk;

import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;

import org.chromium.base.CalledByNative;
import org.chromium.base.JNINamespace;
import org.chromium.ui.base.WindowAndroid;

/**
 * Manages OperaContentView instances and holds a reference to a primary view.
 */
@JNINamespace("opera::android")
final class OperaContentViewManager {
    private static native long nativeInit(OperaContentViewManager operaContentViewManager);
    private native void       nativeDispose(long nativeOperaContentViewManager);
    private native void       nativeViewCreated(long nativeOperaContentViewManager, long nativeOperaContentView);

    private long nativeManager;
    private FrameLayout parentLayout;
    private FrameLayout contentLayout;
    private WindowAndroid windowAndroid;
    private OperaCompositorController compositorController;
    private OperaContentView primaryView;
    private OperaContentView focusedView;
    private OperaContentView.Callback contentViewCallback;
    private Callback callback;
    private ArrayList<OperaContentView> views;
    private float scaleX;
    private float scaleY;
    private OperaInputEventInjector inputEventInjector;
    private OperaVirtualCursor virtualCursor;

    public interface Callback {
        void onFocusedViewChanged(OperaContentView view);
        void onPrimaryViewChanged(OperaContentView view);
    }

    /**
     * Creates a new instance
     * @param parentLayout FrameLayout in which will all content views will be contained
     * @param callback Reference to a callback
     * @param width Width of content views
     * @param height Height of content views
     * @param windowAndroid WindowAndroid instance
     * @param compositorController OperaCompositorController instance
     */
    public OperaContentViewManager(FrameLayout parentLayout, Callback callback, int width, int height, WindowAndroid windowAndroid, OperaCompositorController compositorController) {
        // A non-zero nativeManager is what checkNotDisposed() tests, so this must run before any
        // other method.
        nativeManager = nativeInit(this);
        this.parentLayout = parentLayout;
        this.callback = callback;
        this.windowAndroid = windowAndroid;
        this.compositorController = compositorController;

        contentLayout = new FrameLayout(parentLayout.getContext());
        // The layout params set here are what getWidth() and getHeight() read back, so every new
        // view gets this size.
        parentLayout.addView(contentLayout, width, height);

        contentViewCallback = new OperaContentView.Callback() {
            @Override
            public void onFocusChanged() {
                updateFocusedView();
            }
        };

        views = new ArrayList<OperaContentView>();
        // The scale starts at 1, so views created before setScale() get unscaled layers.
        scaleX = scaleY = 1f;
    }


    /**
     * Destroys all views and disposes of all native resources
     */
    public void destroy() {
        checkNotDisposed();

        // The loop ends only if each dispose() takes the view out of views; otherwise it spins
        // forever on the same element.
        while(!views.isEmpty()) {
            views.get(0).dispose();
        }
        views = null;

        parentLayout.removeView(contentLayout);
        contentLayout = null;
        compositorController = null;
        windowAndroid = null;
        callback = null;
        parentLayout = null;

        // The native side goes last, after all views are gone. Zeroing the pointer makes later
        // calls throw through checkNotDisposed().
        nativeDispose(nativeManager);
        nativeManager = 0;
    }

    /**
     * Creates and returns a new OperaContentView with no content behind it.
     * @param backgroundColor Initial view background color
     */
    public OperaContentView createEmptyView(int backgroundColor) {
        checkNotDisposed();

        OperaContentView newView = new OperaContentView(contentLayout, windowAndroid, compositorController, contentViewCallback, nativeManager, getWidth(), getHeight(), backgroundColor);
        attachView(newView);

        return newView;
    }

    /**
     * Creates and returns a new OperaContentView with given native WebContents instance.
     * @param nativeWebContents Pointer to native WebContents instance
     * @param backgroundColor Initial view background color
     */
    public OperaContentView createView(long nativeWebContents, int backgroundColor) {
        checkNotDisposed();

        OperaContentView newView = new OperaContentView(contentLayout, windowAndroid, compositorController, contentViewCallback, nativeManager, getWidth(), getHeight(), backgroundColor, nativeWebContents);
        attachView(newView);

        return newView;
    }

    /**
     * Pauses all views
     */
    public void onPause() {
        checkNotDisposed();

        for(OperaContentView operaContentView : views) {
            operaContentView.pause();
        }
    }

    /**
     * Resumes all views
     */
    public void onResume() {
        checkNotDisposed();

        for(OperaContentView operaContentView : views) {
            operaContentView.resume();
        }
    }

    private void attachView(OperaContentView operaContentView) {
        // The current scale is applied before the view is listed, so it matches views that were
        // created earlier.
        operaContentView.setLayerScale(scaleX, scaleY);
        views.add(operaContentView);
        nativeViewCreated(nativeManager, operaContentView.getNativeContentView());
        // The first attached view becomes primary. setPrimaryView() looks the pointer up in views,
        // so the add above must come first.
        if(primaryView == null) {
            setPrimaryView(operaContentView.getNativeContentView());
        }
    }

    /**
     * Updates the primary view
     * @param nativeWebContents Pointer to native WebContents instance
     */
    @CalledByNative
    private void setPrimaryView(long nativeWebContents) {
        checkNotDisposed();

        // Maybe we should add a check whether the native WebContents has already
        // been attached to an OperaContentView and throw an IllegalArgument exception.
        // On the other hand, do we really want the embedder to be able to see
        // OperaContentView instances or is the long representation enough?
        OperaContentView newPrimaryView = null;
        // Both 0 and a pointer that matches no managed view clear the primary view to null.
        if(nativeWebContents != 0) { // passing 0 will give us null
            for(OperaContentView operaContentView : views) {
                if(operaContentView.getNativeContentView() == nativeWebContents) {
                    newPrimaryView = operaContentView;
                    break;
                }
            }
        }

        // The callback fires only when the view identity actually changes. Re-setting the same
        // view is silent.
        if(newPrimaryView != primaryView) {
            primaryView = newPrimaryView;
            callback.onPrimaryViewChanged(primaryView);
        }
    }

    /**
     * @return Pointer to native WebContents instance for current primary view
     * @see #setPrimaryView
     */
    @CalledByNative
    private long getPrimaryView() {
        checkNotDisposed();

        // 0 is returned when there is no primary view, matching the 0 that clears it in
        // setPrimaryView().
        return primaryView != null ? primaryView.getNativeContentView() : 0;
    }

    /**
     * Rebuilds focus from hasFocus() on every view. It throws if two views claim focus, and
     * notifies only on a change.
     */
    private void updateFocusedView() {
        OperaContentView newFocusedView = null;
        for(OperaContentView operaContentView : views) {
            if(operaContentView.hasFocus()) {
                if(newFocusedView != null) {
                    throw new IllegalStateException("More than one view focused at a time");
                }
                newFocusedView = operaContentView;
            }
        }
        if(newFocusedView != focusedView) {
            focusedView = newFocusedView;
            this.callback.onFocusedViewChanged(focusedView);
        }
    }

    /**
     * Creates a new OperaContentView.
     * @see #createEmptyView
     * @return Pointer to native WebContents instance
     */
    @CalledByNative
    private long addEmptyView(int backgroundColor) {
        OperaContentView view = createEmptyView(backgroundColor);
        return view.getNativeContentView();
    }

    /**
     * Creates a new OperaContentView.
     * @see #createView
     * @return Pointer to the new native OperaContentView instance
     */
    @CalledByNative
    private long addView(long nativeWebContents, int backgroundColor) {
        OperaContentView view = createView(nativeWebContents, backgroundColor);
        return view.getNativeContentView();
    }

    /**
     * Removes an OperaContentView from the managed views
     * @see #createView
     * @param operaContentView OperaContentView instance to remove
     */
    @CalledByNative
    private void removeView(OperaContentView operaContentView) {
        // A view that is not listed, including one already removed, throws instead of being
        // ignored.
        if(!views.remove(operaContentView)) {
            throw new IllegalArgumentException("Unknown OperaContentView passed");
        }
    }

    /**
     * @return Array of pointers to native OperaContentView instances
     * @see #createView
     * @see #addView
     */
    @CalledByNative
    private long[] getAvailableViews() {
        // Pointers come out in the list's order, which is attach order minus removals.
        long[] availableViewsArray = new long[views.size()];
        for(int i = 0; i < views.size(); ++i) {
            availableViewsArray[i] = views.get(i).getNativeContentView();
        }
        return availableViewsArray;
    }

    private void checkNotDisposed() {
        if(nativeManager == 0) {
            throw new IllegalStateException("OperaContentViewManager disposed");
        }
    }

    @CalledByNative
    public int getWidth() {
        checkNotDisposed();
        return contentLayout.getLayoutParams().width;
    }

    @CalledByNative
    public int getHeight() {
        checkNotDisposed();
        return contentLayout.getLayoutParams().height;
    }

    @CalledByNative
    public boolean requestFocus() {
        checkNotDisposed();
        // Returns false when there is no primary view to focus.
        if(primaryView != null) {
            primaryView.setFocus();
            return true;
        }
        return false;
    }

    /**
     * Sets scaling for each content view. This method can be used for non-uniform scaling, e.g. you need to cope with pixel ratio difference between the screen and the compositor.
     * @param scaleX Horizontal scale
     * @param scaleY Vertical scale
     */
    public void setScale(float scaleX, float scaleY) {
        checkNotDisposed();
        // Uses an exact float comparison, so an unchanged scale does not touch the layers.
        if(this.scaleX != scaleX || this.scaleY != scaleY) {
            this.scaleX = scaleX;
            this.scaleY = scaleY;

            for(OperaContentView contentView : views) {
                contentView.setLayerScale(this.scaleX, this.scaleY);
            }
        }
    }

    /**
     * @return Horizontal scale
     */
    public float getScaleX() {
        checkNotDisposed();
        return scaleX;
    }

    /**
     * @return Vertical scale
     */
    public float getScaleY() {
        checkNotDisposed();
        return scaleY;
    }

    /**
     * Sets OperaVirtualCursor instance
     * @param cursor OperaVirtualCursor instance
     */
    public void setVirtualCursor(OperaVirtualCursor cursor) {
        virtualCursor = cursor;
    }

    @CalledByNative
    private void setVirtualCursorPosition(int x, int y) {
        if(virtualCursor != null) {
            // The cursor is placed in scaled screen coordinates, but the hover event gets raw x
            // and y because injectMotionEvent() scales them itself. For example, x=100 with
            // scaleX=1.5 gives 150.
            virtualCursor.setPosition((int)(x*scaleX), (int)(y*scaleY));
            injectMotionEvent(MotionEvent.ACTION_HOVER_MOVE, x, y);
        }
    }

    @CalledByNative
    private int getVirtualCursorX() {
        // This is the inverse of the scaling in setVirtualCursorPosition(). The int cast
        // truncates: 151/1.5 = 100.67 becomes 100.
        return virtualCursor != null ? (int)(virtualCursor.getX()/scaleX) : 0;
    }

    @CalledByNative
    private int getVirtualCursorY() {
        return virtualCursor != null ? (int)(virtualCursor.getY()/scaleY) : 0;
    }

    @CalledByNative
    private void showVirtualCursor() {
        // Unlike the position calls, show and hide have no null check and need a cursor set
        // through setVirtualCursor(). Unlocking comes first, and hide leaves the cursor locked
        // again.
        virtualCursor.unlock();
        virtualCursor.show();
    }

    @CalledByNative
    private void hideVirtualCursor() {
        virtualCursor.unlock();
        virtualCursor.hide();
        virtualCursor.lock();
    }

    /**
     * Sets OperaInputEventInjector instance
     * Input event injector injects simulated input events to the content view layer.
     */
    public void setInputEventInjector(OperaInputEventInjector injector) {
        inputEventInjector = injector;
    }

    /**
     * All events injected will be scaled.
     * @param action The kind of action being performed, such as ACTION_MOVE
     * @param x X axis position
     * @param y Y axis position
     * @see #setInputEventInjector
     */
    @CalledByNative
    private boolean injectMotionEvent(int action, int x, int y) {
        // Returns false when no injector is set, so the native caller can tell the event was
        // dropped.
        if(inputEventInjector != null) {
            // Content coordinates are scaled and truncated. For example, (10, 20) at scale 1.5
            // becomes (15, 30).
            inputEventInjector.injectEvent(action, (int)(x*scaleX), (int)(y*scaleY));
            return true;
        }
        return false;
    }

    protected long getNativePointer() {
        return nativeManager;
    }
}
