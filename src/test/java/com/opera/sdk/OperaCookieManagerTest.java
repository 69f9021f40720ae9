/*
 * Tests the cookie manager after the engine has started. Cookies are kept per URL, and cookies
 * without Max-Age are removed as session cookies while lasting ones stay. removeAllCookie empties
 * the store. getInstance is refused before start. removeSessionCookies answers its callback on the
 * calling thread's Looper, so the test idles the main looper before checking it. Calling it from a
 * thread without a Looper throws.
 */
package com.opera.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.webkit.ValueCallback;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OperaCookieManagerTest {
    private OperaCookieManager cookies;

    @Before
    public void setUp() {
        ShadowOpera.reset();
        // getInstance requires a started engine, as the refusal test below shows.
        TestEngine.start();
        cookies = OperaCookieManager.getInstance();
    }

    @Test
    public void cookiesAreKeptPerSite() {
        cookies.setCookie("https://a.example/", "a=1");
        // Attributes such as Path are not returned. getCookie joins the name=value pairs of the
        // URL with "; ".
        cookies.setCookie("https://a.example/", "b=2; Path=/");
        assertEquals("a=1; b=2", cookies.getCookie("https://a.example/"));
        // A site with no cookies gives null, not an empty string.
        assertNull(cookies.getCookie("https://other.example/"));
    }

    @Test
    public void removeSessionCookiesKeepsLastingOnesAndAnswersOnTheCallersLooper() {
        cookies.setCookie("https://a.example/", "session=1");
        cookies.setCookie("https://b.example/", "visit=3");
        // Max-Age makes this cookie lasting. The other two cookies have no expiry and count as
        // session cookies.
        cookies.setCookie("https://a.example/", "lasting=2; Max-Age=3600");
        final List<Boolean> answers = new ArrayList<>();
        cookies.removeSessionCookies(new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean value) {
                answers.add(value);
            }
        });
        assertEquals("posted, not called at once", 0, answers.size());
        TestEngine.idle();
        // The callback receives true. b.example held only a session cookie, so it now has none.
        assertEquals(true, answers.get(0));
        assertEquals("lasting=2", cookies.getCookie("https://a.example/"));
        assertNull(cookies.getCookie("https://b.example/"));
        cookies.flushCookieStore();
        // A null callback is accepted. Nothing changes because no session cookies are left.
        cookies.removeSessionCookies(null);
        assertEquals("lasting=2", cookies.getCookie("https://a.example/"));
    }

    @Test
    public void removeAllCookieEmptiesTheJar() {
        cookies.setCookie("https://a.example/", "lasting=2; Max-Age=3600");
        cookies.removeAllCookie();
        assertNull(cookies.getCookie("https://a.example/"));
    }

    @Test
    public void getInstanceBeforeTheEngineStartedIsRefused() {
        // Resetting again undoes the start done in setUp.
        ShadowOpera.reset();
        try {
            OperaCookieManager.getInstance();
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void removeSessionCookiesWithoutALooperIsRefused() throws Exception {
        // Runs the call on a thread without a Looper and returns what it threw.
        RuntimeException refused = TestEngine.thrownOffTheMainThread(new Runnable() {
            @Override
            public void run() {
                cookies.removeSessionCookies(new ValueCallback<Boolean>() {
                    @Override
                    public void onReceiveValue(Boolean value) {
                    }
                });
            }
        });
        assertTrue(refused instanceof IllegalStateException);
        assertEquals("removeSessionCookies must be called on a thread with a running Looper.", refused.getMessage());
    }
}
