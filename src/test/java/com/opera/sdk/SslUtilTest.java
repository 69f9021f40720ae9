/*
 * Checks how SslUtil converts between certificates, their DER bytes and principals, and how it
 * maps certificate error codes to SslError primary errors. It also checks OperaSslCertificate
 * fingerprints and how ErrorCodeConversionHelper maps net error codes to WebViewClient error
 * groups. Every test that needs a certificate loads it from StoreServer's key store through
 * keytoolCertificate, so those tests need an entry under the alias "server". Robolectric runs the
 * tests because SslError and WebViewClient are Android classes.
 */
package com.opera.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.http.SslError;
import android.webkit.WebViewClient;

import java.security.MessageDigest;
import java.security.Principal;
import java.security.cert.X509Certificate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class SslUtilTest {
    /** The certificate that keytool made for the stand-in store server at build time. */
    static X509Certificate keytoolCertificate() throws Exception {
        // KeyStore.getCertificate returns a plain Certificate, hence the cast; if the alias is
        // missing it returns null, and the tests then fail at their first use of it.
        return (X509Certificate) StoreServer.keyStore().getCertificate("server");
    }

    @Test
    public void certificateRoundTripsThroughDerBytes() throws Exception {
        X509Certificate cert = keytoolCertificate();
        // toEncodedBytes gives one encoding per certificate in array order, so index 0 is the
        // single certificate passed in; parsing it back must give a certificate equal to the
        // original, and Certificate equality compares encoded forms.
        byte[][] encoded = SslUtil.toEncodedBytes(new X509Certificate[] {cert});
        OperaSslCertificate parsed = SslUtil.toOperaSslCertificate(encoded[0]);
        assertEquals(cert, parsed.getX509Certificate());
        assertEquals("localhost", parsed.getIssuedTo().getCName());

        // toPrincipals is given the encoded subject name, not a whole certificate, and must
        // rebuild a principal equal to the certificate's subject.
        Principal[] principals = SslUtil.toPrincipals(new byte[][] {cert.getSubjectX500Principal().getEncoded()});
        assertEquals(cert.getSubjectX500Principal(), principals[0]);
    }

    @Test
    public void unparsableOrMissingBytesGiveNoCertificate() {
        // Three bytes are not a DER certificate, so the conversion gives null instead of throwing,
        // as it does for null input.
        assertNull(SslUtil.toOperaSslCertificate(new byte[] {1, 2, 3}));
        assertNull(SslUtil.toOperaSslCertificate(null));
    }

    @Test
    public void certificateErrorsMapToPrimaryErrors() throws Exception {
        OperaSslCertificate cert = SslUtil.toOperaSslCertificate(keytoolCertificate().getEncoded());
        // Codes -200, -201 and -202 each pick a specific primary error, while -203 falls to
        // SSL_INVALID; the URL passes through unchanged.
        assertEquals(SslError.SSL_IDMISMATCH, SslUtil.createSslError(-200, cert, "https://a/").getPrimaryError());
        assertEquals(SslError.SSL_DATE_INVALID, SslUtil.createSslError(-201, cert, "https://a/").getPrimaryError());
        assertEquals(SslError.SSL_UNTRUSTED, SslUtil.createSslError(-202, cert, "https://a/").getPrimaryError());
        SslError other = SslUtil.createSslError(-203, cert, "https://a/");
        assertEquals(SslError.SSL_INVALID, other.getPrimaryError());
        assertEquals("https://a/", other.getUrl());
    }

    @Test
    public void fingerprintsHashTheWholeEncoding() throws Exception {
        X509Certificate cert = keytoolCertificate();
        OperaSslCertificate operaCert = new OperaSslCertificate(cert);
        // With no argument the fingerprint is SHA-1 over the whole DER encoding.
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(cert.getEncoded());
        assertArrayEquals(sha1, operaCert.getFingerprint());
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded()), operaCert.getFingerprint("SHA-256"));

        String hex = operaCert.getFingerprintString();
        // SHA-1 gives 20 bytes, written as 20 two-digit upper-case hex pairs joined by 19 colons:
        // 40 + 19 = 59 characters; masking with 0xFF keeps each byte in 0 to 255.
        assertEquals(59, hex.length());
        assertEquals(String.format("%02X", sha1[0] & 0xFF) + ":" + String.format("%02X", sha1[1] & 0xFF), hex.substring(0, 5));
        // SHA-256 gives 32 bytes: 64 hex digits + 31 colons = 95.
        assertEquals(95, operaCert.getFingerprintString("SHA-256").length());
    }

    @Test
    public void netErrorsMapToWebViewErrorGroups() {
        assertEquals(WebViewClient.ERROR_TIMEOUT, ErrorCodeConversionHelper.convertErrorCode(-118));
        assertEquals(WebViewClient.ERROR_CONNECT, ErrorCodeConversionHelper.convertErrorCode(-102));
        assertEquals(WebViewClient.ERROR_HOST_LOOKUP, ErrorCodeConversionHelper.convertErrorCode(-105));
        assertEquals(WebViewClient.ERROR_BAD_URL, ErrorCodeConversionHelper.convertErrorCode(-300));
        assertEquals(WebViewClient.ERROR_UNSUPPORTED_SCHEME, ErrorCodeConversionHelper.convertErrorCode(-302));
        assertEquals(WebViewClient.ERROR_REDIRECT_LOOP, ErrorCodeConversionHelper.convertErrorCode(-310));
        assertEquals(WebViewClient.ERROR_FILE_NOT_FOUND, ErrorCodeConversionHelper.convertErrorCode(-6));
        assertEquals(WebViewClient.ERROR_FAILED_SSL_HANDSHAKE, ErrorCodeConversionHelper.convertErrorCode(-107));
        assertEquals(WebViewClient.ERROR_AUTHENTICATION, ErrorCodeConversionHelper.convertErrorCode(-338));
        assertEquals(WebViewClient.ERROR_PROXY_AUTHENTICATION, ErrorCodeConversionHelper.convertErrorCode(-127));
        // -20 is not among the codes mapped above and lands in ERROR_UNKNOWN.
        assertEquals(WebViewClient.ERROR_UNKNOWN, ErrorCodeConversionHelper.convertErrorCode(-20));
    }
}
