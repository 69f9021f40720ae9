/*
 * Stand-in for the browser engine's Java API (the engine is a host that is not rebuilt here):
 * only the members that com.opera.sdk calls, keeping state plainly; no renderer, no network.
 */
package org.chromium.net;

import java.security.PrivateKey;

/** Wraps the app's private keys for the engine. */
public class DefaultAndroidKeyStore {
    public AndroidPrivateKey createKey(PrivateKey javaKey) {
        return new AndroidPrivateKey(javaKey);
    }
}
