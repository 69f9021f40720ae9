package com.opera.sdk;

import android.net.http.SslCertificate;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

/**
 * Representation of an SSL certificate with additional methods for computing fingerprints.
 */
public class OperaSslCertificate extends SslCertificate {

    private final X509Certificate certificate;

    OperaSslCertificate(X509Certificate certificate) {
        super(certificate);
        this.certificate = certificate;
    }

    /**
     * Retrieves an X509Certificate for the site server.
     * @return The X509Certificate instance which this object wraps
     */
    public X509Certificate getX509Certificate() {
        return certificate;
    }

    /**
     * @return SHA-1 fingerprint retrieved from X509Certificate
     */
    public byte[] getFingerprint() {
        try {
            // Every Java platform must support SHA-1, so the checked exception is wrapped as
            // unchecked.
            return getFingerprint("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Computes a fingerprint for the certificate, using hash algorithm
     * @param algorithm Hash algorithm
     * @return fingerprint retrieved from the X509Certificate
     * @throws NoSuchAlgorithmException is thrown if the hash algorithm chosen is not currently supported.
     * @see NoSuchAlgorithmException
     */
    public byte[] getFingerprint(String algorithm) throws NoSuchAlgorithmException {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            // Hashes the whole DER encoding. An encoding failure becomes unchecked, while an
            // unknown algorithm stays checked.
            md.update(certificate.getEncoded());
            return md.digest();
        } catch (CertificateEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * @return hexadecimal string representing the certificate fingerprint
     */
    public String getFingerprintString() {
        return toHexString(getFingerprint());
    }

    /**
     * @param algorithm Hash algortihm
     * @return hexadecimal string representing the certificate fingerprint
     * @throws NoSuchAlgorithmException is thrown if the hash algorithm chosen is not currently supported.
     * @see NoSuchAlgorithmException
     */
    public String getFingerprintString(String algorithm) throws NoSuchAlgorithmException {
        return toHexString(getFingerprint(algorithm));
    }

    private static String toHexString(byte[] bytes) {
        // Capacity is two hex digits per byte plus the colons between them, e.g. 20 SHA-1 bytes
        // give 59 chars. The max() keeps an empty array from asking for -1.
        StringBuilder sb = new StringBuilder(Math.max(0, bytes.length * 3 - 1));
        for (byte b : bytes) {
            if (sb.length() > 0) {
                sb.append(':');
            }
            // The mask yields 0-255, so each byte prints as exactly two digits: (byte)-1 gives
            // "FF".
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
