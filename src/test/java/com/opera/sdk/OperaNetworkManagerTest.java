/*
 * Tests the static custom root certificate calls. After the engine starts, enabling custom roots
 * and adding a DER certificate both show up in X509Util. Bytes that are not a certificate are
 * rejected with IllegalArgumentException, and clearing empties the list. Before start, each call
 * throws IllegalStateException and leaves X509Util unchanged.
 */
package com.opera.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.cert.X509Certificate;

import org.chromium.net.X509Util;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OperaNetworkManagerTest {
    @Before
    public void setUp() {
        ShadowOpera.reset();
    }

    @Test
    public void customRootsAreAddedUsedAndCleared() throws Exception {
        TestEngine.start();
        // A real certificate from SslUtilTest's helper, so its encoded bytes parse.
        X509Certificate root = SslUtilTest.keytoolCertificate();
        OperaNetworkManager.setUseCustomRootCertificates(true);
        OperaNetworkManager.addCustomRootCertificate(root.getEncoded());
        assertTrue(X509Util.isUsingCustomRootCertificates());
        assertEquals(root, X509Util.getCustomRootCertificates().get(0));
        try {
            // Two bytes cannot parse as a certificate.
            OperaNetworkManager.addCustomRootCertificate(new byte[] {1, 2});
            fail();
        } catch (IllegalArgumentException expected) {
        }
        OperaNetworkManager.clearCustomRootCertificates();
        assertTrue(X509Util.getCustomRootCertificates().isEmpty());
    }

    @Test
    public void everyCallBeforeTheEngineStartedIsRefused() throws Exception {
        byte[] root = SslUtilTest.keytoolCertificate().getEncoded();
        // The lambdas capture root, which works because it is effectively final.
        Runnable[] calls = {
            () -> OperaNetworkManager.setUseCustomRootCertificates(true),
            () -> OperaNetworkManager.addCustomRootCertificate(root),
            () -> OperaNetworkManager.clearCustomRootCertificates(),
        };
        for (Runnable call : calls) {
            try {
                call.run();
                fail();
            } catch (IllegalStateException expected) {
            }
        }
        // None of the refused calls changed X509Util's state.
        assertFalse(X509Util.isUsingCustomRootCertificates());
        assertTrue(X509Util.getCustomRootCertificates().isEmpty());
    }
}
