/*
 * Stand-in for the browser engine's Java API (the engine is a host that is not rebuilt here):
 * only the members that com.opera.sdk calls, keeping state plainly; no renderer, no network.
 */
package org.chromium.net;

import java.security.PrivateKey;

/** A private key handed to the engine's network stack. */
public class AndroidPrivateKey {
    private final PrivateKey mKey;

    AndroidPrivateKey(PrivateKey key) {
        mKey = key;
    }

    public PrivateKey getJavaKey() {
        return mKey;
    }
}
