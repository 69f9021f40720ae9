package com.opera.sdk;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Answers a request for a client certificate. Handed to the app through
 * {@link OperaViewClient#onReceivedSslClientCertificateRequest}.
 */
public interface SslClientCertificateCallback {
    /**
     * Uses the given certificate chain and its private key.
     * @param chain The certificate chain, at least one certificate.
     * @param key The private key of the first certificate.
     */
    void proceed(X509Certificate[] chain, PrivateKey key);

    /**
     * Answers the request with no certificate.
     */
    void cancel();
}
