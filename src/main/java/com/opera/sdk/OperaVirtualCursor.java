/*
 * Shows a cursor bitmap supplied by native code as an ImageView inside the given FrameLayout,
 * placing it through layout margins so the bitmap's hotspot sits at the stored position. Locking
 * freezes visibility so show and hide have no effect, and after dispose every method except lock
 * and unlock throws.
 */
package com.opera.sdk;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.chromium.base.JNINamespace;

@JNINamespace("opera::android")
final class OperaVirtualCursor {
    public OperaVirtualCursor(FrameLayout parentLayout) {
        mParent = parentLayout;
        Bitmap bitmap = nativeCreateBitmap();
        mImageView = new ImageView(parentLayout.getContext());
        mImageView.setImageBitmap(bitmap);
        // Adding with a size lets the FrameLayout create FrameLayout.LayoutParams, which
        // setPosition casts and edits.
        parentLayout.addView(mImageView, bitmap.getWidth(), bitmap.getHeight());
        // Starts at the centre of the parent's current size.
        setPosition(parentLayout.getWidth() / 2, parentLayout.getHeight() / 2);
    }

    public void dispose() {
        checkNotDisposed();
        mParent.removeView(mImageView);
        mImageView = null;
    }

    public void setPosition(int x, int y) {
        checkNotDisposed();
        this.x = x;
        this.y = y;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mImageView.getLayoutParams();
        // Margins offset the image by the hotspot, so a hotspot of (4,2) at position (100,50)
        // gives margins of 96 and 48.
        lp.leftMargin = x - nativeGetHotspotX();
        lp.topMargin = y - nativeGetHotspotY();
        mImageView.setLayoutParams(lp);
    }

    public int getX() {
        checkNotDisposed();
        return x;
    }

    public int getY() {
        checkNotDisposed();
        return y;
    }

    public void show() {
        checkNotDisposed();
        if (!locked) {
            mImageView.setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        checkNotDisposed();
        if (!locked) {
            mImageView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Does not check disposal, unlike the other methods.
     */
    public void lock() {
        locked = true;
    }

    public void unlock() {
        locked = false;
    }

    public boolean isVisible() {
        checkNotDisposed();
        return mImageView.getVisibility() == View.VISIBLE;
    }

    private void checkNotDisposed() {
        if (mImageView == null) {
            throw new IllegalStateException("OperaVirtualCursor disposed");
        }
    }

    private FrameLayout mParent;
    private ImageView mImageView;
    private boolean locked = false;
    private int x;
    private int y;
    private static native Bitmap nativeCreateBitmap();
    private static native int nativeGetHotspotX();
    private static native int nativeGetHotspotY();
}
