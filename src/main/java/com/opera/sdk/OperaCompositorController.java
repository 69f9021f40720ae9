/*
 * Wraps a native compositor created for a window and keeps a Java-side list of attached content
 * view cores, so that detach and stacking calls are checked before they reach native code. Every
 * public method except the constructor first checks that the native handle is nonzero. dispose
 * sets the handle to zero, so any later call throws IllegalStateException. All layers must be
 * detached before dispose succeeds. setSurface forwards to native code only when the surface
 * reference changes.
 */
package com.opera.sdk;

import android.view.Surface;

import java.util.LinkedList;
import java.util.List;

import org.chromium.base.JNINamespace;
import org.chromium.content.browser.ContentViewCore;
import org.chromium.ui.base.WindowAndroid;

@JNINamespace("opera::android")
class OperaCompositorController {
    /**
     * Handle returned by nativeInit and passed as the first argument to every native call; zero
     * means the controller has been disposed.
     */
    private long nativePointer;
    /**
     * Java-side record of attached layers, used to reject duplicate attaches and any operation on
     * a layer that was never attached; contains and remove walk the list and compare with equals.
     */
    private final List<ContentViewCore> layers;
    /**
     * Last surface sent to native code, kept only so that setSurface can skip a repeated call for
     * the same reference.
     */
    private Surface surface;

    public OperaCompositorController(WindowAndroid window) {
        this.nativePointer = nativeInit(window.getNativePointer());
        this.layers = new LinkedList<ContentViewCore>();
        this.surface = null;
    }

    public void dispose() {
        checkNotDisposed();
        // Each layer has to be removed through detachLayer first; if any remain, this throws
        // before nativeDispose, so the handle stays valid and the controller stays usable.
        if (!this.layers.isEmpty())
            throw new IllegalStateException("OperaCompositorController has attached layers");
        nativeDispose(this.nativePointer);
        this.nativePointer = 0;
    }

    public void setSurface(Surface surface, int format, int width, int height) {
        checkNotDisposed();
        // Reference comparison only: passing the same Surface again with a new format, width or
        // height returns here and never reaches nativeSetSurface; a first call with null also
        // returns here, because the field starts as null.
        if (this.surface == surface)
            return;
        nativeSetSurface(this.nativePointer, surface, format, width, height);
        this.surface = surface;
    }

    public void attachLayer(ContentViewCore layer) {
        checkNotDisposed();
        if (this.layers.contains(layer))
            throw new IllegalArgumentException("Layer already attached");
        this.layers.add(layer);
        nativeAttachLayer(this.nativePointer, layer.getNativeContentViewCore());
    }

    public void detachLayer(ContentViewCore layer) {
        checkNotDisposed();
        if (!this.layers.contains(layer))
            throw new IllegalArgumentException("Layer not attached");
        // Removed from the Java list before the native detach, so a second detachLayer for the
        // same layer fails the check above.
        this.layers.remove(layer);
        nativeDetachLayer(this.nativePointer, layer.getNativeContentViewCore());
    }

    public void stackLayerAtTop(ContentViewCore layer) {
        checkNotDisposed();
        if (!this.layers.contains(layer))
            throw new IllegalArgumentException("Layer not attached");
        nativeStackLayerAtTop(this.nativePointer, layer.getNativeContentViewCore());
    }

    public void stackLayerAtBottom(ContentViewCore layer) {
        checkNotDisposed();
        if (!this.layers.contains(layer))
            throw new IllegalArgumentException("Layer not attached");
        nativeStackLayerAtBottom(this.nativePointer, layer.getNativeContentViewCore());
    }

    public void stackLayerAbove(ContentViewCore layer, ContentViewCore anchor) {
        checkNotDisposed();
        // Both the layer and the anchor must be attached, and either failure gives the same
        // message.
        if (!this.layers.contains(layer) || !this.layers.contains(anchor))
            throw new IllegalArgumentException("Layer not attached");
        nativeStackLayerAbove(this.nativePointer,
                              layer.getNativeContentViewCore(),
                              anchor.getNativeContentViewCore());
    }

    public void stackLayerBelow(ContentViewCore layer, ContentViewCore anchor) {
        checkNotDisposed();
        if (!this.layers.contains(layer) || !this.layers.contains(anchor))
            throw new IllegalArgumentException("Layer not attached");
        nativeStackLayerBelow(this.nativePointer,
                              layer.getNativeContentViewCore(),
                              anchor.getNativeContentViewCore());
    }

    /**
     * Shared guard that turns any use after dispose into IllegalStateException instead of a native
     * call with a zero handle.
     */
    private void checkNotDisposed() {
        if (this.nativePointer == 0)
            throw new IllegalStateException("OperaCompositorController disposed");
    }

    private native long nativeInit(long windowAndroid);
    private native void nativeDispose(long nativeCompositorController);
    private native void nativeAttachLayer(long nativeCompositorController, long nativeContentViewCore);
    private native void nativeDetachLayer(long nativeCompositorController, long nativeContentViewCore);
    private native void nativeStackLayerAtTop(long nativeCompositorController, long nativeContentViewCore);
    private native void nativeStackLayerAtBottom(long nativeCompositorController, long nativeContentViewCore);
    private native void nativeStackLayerAbove(long nativeCompositorController, long nativeContentViewCore, long nativeAnchorContentViewCore);
    private native void nativeStackLayerBelow(long nativeCompositorController, long nativeContentViewCore, long nativeAnchorContentViewCore);
    private native void nativeSetSurface(long nativeCompositorController, Surface surface, int format, int width, int height);
}
