/*
 * Static helpers that turn the engine's byte encodings into Java security objects and back. They
 * cover DER distinguished names to principals, a certificate chain to DER byte arrays, DER bytes
 * to an OperaSslCertificate, and a certificate net error code to an Android SslError. The array
 * conversions keep order, so index i of the output matches index i of the input.
 */
package com.opera.sdk;

import android.net.http.SslError;

import java.io.ByteArrayInputStream;
import java.security.Principal;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

/**
 * Converts certificates and certificate errors between the engine's encoded form and Java's.
 */
final class SslUtil {
    // The engine's net error codes for certificate errors.
    private static final int ERR_CERT_COMMON_NAME_INVALID = -200;
    private static final int ERR_CERT_DATE_INVALID = -201;
    private static final int ERR_CERT_AUTHORITY_INVALID = -202;

    /**
     * The class holds only static helpers, so it is never instantiated.
     */
    private SslUtil() {
    }

    /**
     * @param encodedPrincipals DER-encoded X.500 distinguished names.
     */
    static Principal[] toPrincipals(byte[][] encodedPrincipals) {
        // An empty input gives an empty array. X500Principal throws IllegalArgumentException for a
        // name that is not valid DER, and that exception is not caught here.
        Principal[] principals = new Principal[encodedPrincipals.length];
        for (int i = 0; i < encodedPrincipals.length; ++i) {
            principals[i] = new X500Principal(encodedPrincipals[i]);
        }
        return principals;
    }

    /**
     * A CertificateEncodingException from any entry stops the loop and is passed to the caller, so
     * the caller gets either the whole chain or nothing.
     */
    static byte[][] toEncodedBytes(X509Certificate[] chain) throws CertificateEncodingException {
        byte[][] encoded = new byte[chain.length][];
        for (int i = 0; i < chain.length; ++i) {
            encoded[i] = chain[i].getEncoded();
        }
        return encoded;
    }

    /**
     * @return The certificate of the DER bytes, or null for null or unparsable bytes.
     */
    static OperaSslCertificate toOperaSslCertificate(byte[] derBytes) {
        // Null returns early, before any factory is created.
        if (derBytes == null) {
            return null;
        }
        try {
            // Any parse failure raised as CertificateException gives null instead of an exception,
            // so callers must handle a null certificate.
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            return new OperaSslCertificate((X509Certificate) factory.generateCertificate(new ByteArrayInputStream(derBytes)));
        } catch (CertificateException e) {
            return null;
        }
    }

    /**
     * Chooses a single primary error for the SslError. For example, -201 gives SSL_DATE_INVALID
     * and -202 gives SSL_UNTRUSTED, while any other code, such as -203, gives SSL_INVALID.
     */
    static SslError createSslError(int certError, OperaSslCertificate cert, String url) {
        int primaryError;
        switch (certError) {
            case ERR_CERT_COMMON_NAME_INVALID:
                primaryError = SslError.SSL_IDMISMATCH;
                break;
            case ERR_CERT_DATE_INVALID:
                primaryError = SslError.SSL_DATE_INVALID;
                break;
            case ERR_CERT_AUTHORITY_INVALID:
                primaryError = SslError.SSL_UNTRUSTED;
                break;
            default:
                primaryError = SslError.SSL_INVALID;
                break;
        }
        return new SslError(primaryError, cert, url);
    }
}
