/*
 * Stand-in for the browser engine's Java API (the engine is a host that is not rebuilt here):
 * only the members that com.opera.sdk calls, keeping state plainly; no renderer, no network.
 */
package org.chromium.content.browser;

import android.graphics.Rect;
import android.view.KeyEvent;

/** What a content view asks of its embedder. */
public class ContentViewClient {
    public boolean shouldOverrideKeyEvent(KeyEvent event) {
        return false;
    }

    public boolean shouldSuppressOnScreenKeyboard() {
        return false;
    }

    public void onCaretBoundsChanged(Rect caretBounds) {
    }
}
