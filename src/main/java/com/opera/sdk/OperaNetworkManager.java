package com.opera.sdk;

import org.chromium.net.X509Util;

/**
 * Responsible for setting CA certificates to use in an SSL connection between the SDK and the resource server.
 */
public final class OperaNetworkManager {
    private OperaNetworkManager() {
    }

    /**
     * Single switch determining whether custom root certificates are enabled
     * @param enabled Whether custom root certificates are used
     */
    public static void setUseCustomRootCertificates(boolean enabled) {
        // Every method here refuses to run before Opera is initialized, and checks before touching
        // X509Util.
        Opera.getInstance().throwIfNotInitialized();

        X509Util.setUseCustomRootCertificates(enabled);
    }

    /**
     * Adds a DER-encoded X.509 certificate signed by a custom Certificate Authority
     * @param rootCertBytes Binary certificate buffer
     */
    public static void addCustomRootCertificate(byte[] rootCertBytes) {
        Opera.getInstance().throwIfNotInitialized();

        X509Util.addCustomRootCertificate(rootCertBytes);
    }

    /**
     * Clears all custom certificate authorities
     */
    public static void clearCustomRootCertificates() {
        Opera.getInstance().throwIfNotInitialized();

        X509Util.clearCustomRootCertificates();
    }
}
