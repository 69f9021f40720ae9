/*
 * Stand-in for the browser engine's Java API (the engine is a host that is not rebuilt here):
 * only the members that com.opera.sdk calls, keeping state plainly; no renderer, no network.
 */
package org.chromium.net;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/** Keeps the custom root certificates that the engine's network stack trusts. */
public class X509Util {
    private static boolean sUseCustomRoots;
    private static final List<X509Certificate> sCustomRoots = new ArrayList<>();

    public static void setUseCustomRootCertificates(boolean enabled) {
        sUseCustomRoots = enabled;
    }

    public static boolean isUsingCustomRootCertificates() {
        return sUseCustomRoots;
    }

    /** Refuses bytes that are not a DER-encoded certificate with IllegalArgumentException. */
    public static void addCustomRootCertificate(byte[] rootCertBytes) {
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            sCustomRoots.add((X509Certificate) factory.generateCertificate(new ByteArrayInputStream(rootCertBytes)));
        } catch (CertificateException e) {
            throw new IllegalArgumentException("Not a certificate", e);
        }
    }

    public static void clearCustomRootCertificates() {
        sCustomRoots.clear();
    }

    public static List<X509Certificate> getCustomRootCertificates() {
        return new ArrayList<>(sCustomRoots);
    }
}
