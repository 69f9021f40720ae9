/*
 * Turns a negative net error code from the engine into the matching WebViewClient ERROR_ constant.
 * Several net codes fold into one constant: all nine connection failures become ERROR_CONNECT, and
 * both timeouts become ERROR_TIMEOUT. Any code not listed, including zero or positive values,
 * becomes ERROR_UNKNOWN.
 */
package com.opera.sdk;

import android.webkit.WebViewClient;

/**
 * Maps the engine's net error codes to the error codes of {@link WebViewClient}.
 */
final class ErrorCodeConversionHelper {
    /**
     * The class holds only a static method, so it is never instantiated.
     */
    private ErrorCodeConversionHelper() {
    }

    /**
     * For example, -137 and -105 both give ERROR_HOST_LOOKUP, and -3 falls through to
     * ERROR_UNKNOWN. Only the exact values in the cases are matched; no ranges are checked.
     */
    static int convertErrorCode(int netError) {
        switch (netError) {
            case -7:    // TIMED_OUT
            case -118:  // CONNECTION_TIMED_OUT
                return WebViewClient.ERROR_TIMEOUT;
            case -100:  // CONNECTION_CLOSED
            case -101:  // CONNECTION_RESET
            case -102:  // CONNECTION_REFUSED
            case -103:  // CONNECTION_ABORTED
            case -104:  // CONNECTION_FAILED
            case -106:  // INTERNET_DISCONNECTED
            case -108:  // ADDRESS_INVALID
            case -109:  // ADDRESS_UNREACHABLE
            case -111:  // TUNNEL_CONNECTION_FAILED
                return WebViewClient.ERROR_CONNECT;
            case -105:  // NAME_NOT_RESOLVED
            case -137:  // NAME_RESOLUTION_FAILED
                return WebViewClient.ERROR_HOST_LOOKUP;
            case -300:  // INVALID_URL
                return WebViewClient.ERROR_BAD_URL;
            case -301:  // DISALLOWED_URL_SCHEME
            case -302:  // UNKNOWN_URL_SCHEME
                return WebViewClient.ERROR_UNSUPPORTED_SCHEME;
            case -310:  // TOO_MANY_REDIRECTS
                return WebViewClient.ERROR_REDIRECT_LOOP;
            case -6:    // FILE_NOT_FOUND
                return WebViewClient.ERROR_FILE_NOT_FOUND;
            case -107:  // SSL_PROTOCOL_ERROR
            case -110:  // SSL_CLIENT_AUTH_CERT_NEEDED
            case -113:  // SSL_VERSION_OR_CIPHER_MISMATCH
            case -117:  // BAD_SSL_CLIENT_AUTH_CERT
                return WebViewClient.ERROR_FAILED_SSL_HANDSHAKE;
            case -338:  // INVALID_AUTH_CREDENTIALS
            case -339:  // UNSUPPORTED_AUTH_SCHEME
            case -341:  // MISSING_AUTH_CREDENTIALS
                return WebViewClient.ERROR_AUTHENTICATION;
            case -115:  // PROXY_AUTH_UNSUPPORTED
            case -127:  // PROXY_AUTH_REQUESTED
            case -323:  // UNEXPECTED_PROXY_AUTH
                return WebViewClient.ERROR_PROXY_AUTHENTICATION;
            // Certificate errors such as -200 are not listed and end up here as ERROR_UNKNOWN.
            // SslUtil.createSslError maps those codes separately.
            default:
                return WebViewClient.ERROR_UNKNOWN;
        }
    }
}
