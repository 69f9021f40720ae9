/*
 * Calls the page's engine-facing methods by name, the way native code reaches them, and checks
 * that each request goes to the right client and that the client's answer gets back to the engine.
 * StandInEngine.answerFor(id) gives what was sent back for a request id, or null while nothing has
 * been sent, so a test can tell a pending request from an answered one. The Chrome client answers
 * dialogs from its fields and logs its other callbacks to chrome, while events records the view
 * client's callbacks. With no client, a default client or an unfocused page, a request is either
 * answered no at once or not delivered.
 */
package com.opera.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Rect;
import android.net.http.SslError;
import android.view.KeyEvent;
import android.webkit.ConsoleMessage;
import android.widget.FrameLayout;

import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.chromium.content.browser.ContentViewCore;
import org.chromium.content.browser.WebContentsImpl;
import org.chromium.net.AndroidPrivateKey;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.StoreServer;

/** The engine's requests, made through the @CalledByNative methods as JNI would. */
@RunWith(RobolectricTestRunner.class)
public class PageRequestsTest {
    /**
     * View-client log; setUp clears it after building the view so setup events don't count.
     */
    private final TestEngine.Events events = new TestEngine.Events();
    /**
     * Chrome-client callbacks in order, compared whole by the tests.
     */
    private final List<String> chrome = new ArrayList<>();
    private OperaBrowserUiView view;
    private OperaContentView page;

    /** Answers dialogs as the test says and writes down what it hears. */
    private class Chrome extends DefaultChromeClient {
        /**
         * Answer to shouldCloseWindow; the close test flips it to see both outcomes.
         */
        boolean allowClose = true;
        /**
         * Prompt answer; null makes the prompt cancel instead.
         */
        String promptAnswer;
        /**
         * Context from the last onCreateWindow, kept so its native contents handle can be
         * compared.
         */
        OperaWebContext created;

        @Override
        public boolean shouldCloseWindow(OperaViewBase window) {
            chrome.add("close?");
            return allowClose;
        }

        @Override
        public void onCloseWindow(OperaViewBase window) {
            chrome.add("closed");
        }

        @Override
        public boolean onJsAlert(OperaViewBase v, String url, String message, OperaJsResult result) {
            // Confirming makes the engine receive {true}; the confirm dialog below cancels, which
            // sends {false}.
            result.confirm();
            return true;
        }

        @Override
        public boolean onJsConfirm(OperaViewBase v, String url, String message, OperaJsResult result) {
            result.cancel();
            return true;
        }

        @Override
        public boolean onJsPrompt(OperaViewBase v, String url, String message, String defaultValue, OperaJsPromptResult result) {
            if (promptAnswer != null) {
                result.confirm(promptAnswer);
            } else {
                result.cancel();
            }
            return true;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage message) {
            // Logs as "LEVEL message source:line", the form the console test expects.
            chrome.add(message.messageLevel() + " " + message.message() + " " + message.sourceId() + ":" + message.lineNumber());
            return true;
        }

        @Override
        public boolean shouldCreateWindow(OperaViewBase currentView, String url) {
            chrome.add("create? " + url);
            return true;
        }

        @Override
        public boolean onCreateWindow(OperaViewBase window, boolean isDialog, boolean isUserGesture, OperaWebContext context) {
            created = context;
            chrome.add("created dialog=" + isDialog + " gesture=" + isUserGesture);
            return true;
        }

        @Override
        public void onRequestFocus(OperaViewBase v) {
            chrome.add("focus");
        }

        @Override
        public void enterFullscreenMode(OperaViewBase v) {
            chrome.add("fullscreen");
        }

        @Override
        public void exitFullscreenMode(OperaViewBase v) {
            chrome.add("windowed");
        }

        @Override
        public boolean shouldSuppressOnScreenKeyboard(OperaViewBase currentView) {
            // Read back through the content view client's shouldSuppressOnScreenKeyboard in the
            // window test.
            return true;
        }

        @Override
        public void onFocusedAreaVisibilityChanged(OperaViewBase v, Rect visibleRect, Rect focusedArea) {
            // Uses each Rect's string form, so the caret test can compare exact rectangles and a
            // cleared area prints as null null.
            chrome.add("area " + visibleRect + " " + focusedArea);
        }
    }

    private final Chrome chromeClient = new Chrome();

    @Before
    public void setUp() {
        ShadowOpera.reset();
        // events is the view client; primaryView gives the content page that engine() calls into.
        view = TestEngine.browserView("a.example", events);
        view.setOperaChromeClient(chromeClient);
        page = TestEngine.primaryView(view);
        events.log.clear();
    }

    /**
     * Invokes a page method by name with typed arguments; the result type comes from the caller,
     * so a wrong type only fails at the cast.
     */
    private <T> T engine(String method, ClassParameter<?>... args) {
        return StandInEngine.call(page, method, args);
    }

    private static ClassParameter<?> arg(Class<?> type, Object value) {
        return ClassParameter.from(type, value);
    }

    @Test
    public void javaScriptDialogsAreAnsweredThroughTheirResults() {
        // The trailing long is the request id under which the answer is recorded.
        assertTrue(this.<Boolean>engine("onJavaScriptAlert", arg(String.class, "u"), arg(String.class, "hi"), arg(long.class, 1L)));
        assertArrayEquals(new Object[] {true}, StandInEngine.answerFor(1));
        assertTrue(this.<Boolean>engine("onJavaScriptConfirm", arg(String.class, "u"), arg(String.class, "ok?"), arg(long.class, 2L)));
        assertArrayEquals(new Object[] {false}, StandInEngine.answerFor(2));

        chromeClient.promptAnswer = "typed";
        engine("onJavaScriptPrompt", arg(String.class, "u"), arg(String.class, "name?"), arg(String.class, "x"), arg(long.class, 3L));
        assertArrayEquals(new Object[] {true, "typed"}, StandInEngine.answerFor(3));
        chromeClient.promptAnswer = null;
        engine("onJavaScriptPrompt", arg(String.class, "u"), arg(String.class, "name?"), arg(String.class, "x"), arg(long.class, 4L));
        // A cancelled prompt answers false with an empty string, not null.
        assertArrayEquals(new Object[] {false, ""}, StandInEngine.answerFor(4));

        // Without a client the alert returns false, telling the engine it was not handled, and no
        // answer is recorded for its id.
        page.setClient(null);
        assertFalse(this.<Boolean>engine("onJavaScriptAlert", arg(String.class, "u"), arg(String.class, "hi"), arg(long.class, 5L)));
        assertNull(StandInEngine.answerFor(5));
    }

    @Test
    public void certificateErrorReachesTheViewClientAndItsAnswerTheEngine() throws Exception {
        final List<SslError> errors = new ArrayList<>();
        final List<OperaSslErrorHandler> handlers = new ArrayList<>();
        view.setOperaViewClient(new DefaultViewClient() {
            @Override
            public void onReceivedSslError(OperaViewBase v, OperaSslErrorHandler handler, SslError error) {
                errors.add(error);
                handlers.add(handler);
            }
        });
        byte[] der = SslUtilTest.keytoolCertificate().getEncoded();
        // Error code -201 is expected to arrive as SSL_DATE_INVALID, with the DER bytes parsed
        // into a certificate; no answer exists until the client uses the handler.
        engine("allowCertificateError", arg(int.class, -201), arg(byte[].class, der), arg(String.class, "https://a.example/"), arg(long.class, 7L));
        SslError error = errors.get(0);
        assertEquals(SslError.SSL_DATE_INVALID, error.getPrimaryError());
        assertArrayEquals(der, ((OperaSslCertificate) error.getCertificate()).getX509Certificate().getEncoded());
        assertNull(StandInEngine.answerFor(7));
        // proceed sends true; cancel on the second request sends false.
        handlers.get(0).proceed();
        assertArrayEquals(new Object[] {true}, StandInEngine.answerFor(7));

        engine("allowCertificateError", arg(int.class, -202), arg(byte[].class, der), arg(String.class, "https://a.example/"), arg(long.class, 8L));
        handlers.get(1).cancel();
        assertArrayEquals(new Object[] {false}, StandInEngine.answerFor(8));
    }

    @Test
    public void certificateErrorIsCancelledAtOnceWithoutCertificateClientOrOwnAnswer() throws Exception {
        byte[] der = SslUtilTest.keytoolCertificate().getEncoded();
        // DefaultViewClient answers false at once.
        engine("allowCertificateError", arg(int.class, -200), arg(byte[].class, der), arg(String.class, "https://a/"), arg(long.class, 1L));
        assertArrayEquals("the default client cancels", new Object[] {false}, StandInEngine.answerFor(1));
        view.setOperaViewClient(new DefaultViewClient() {
            @Override
            public void onReceivedSslError(OperaViewBase v, OperaSslErrorHandler handler, SslError error) {
                fail("unparsable bytes never reach the client");
            }
        });
        // Bytes that don't parse as a certificate are answered false without calling the client,
        // whose fail() would otherwise trip.
        engine("allowCertificateError", arg(int.class, -200), arg(byte[].class, new byte[] {1}), arg(String.class, "https://a/"), arg(long.class, 2L));
        assertArrayEquals(new Object[] {false}, StandInEngine.answerFor(2));
        // With no client at all, a valid certificate error is also answered false at once.
        page.setClient(null);
        engine("allowCertificateError", arg(int.class, -200), arg(byte[].class, der), arg(String.class, "https://a/"), arg(long.class, 3L));
        assertArrayEquals(new Object[] {false}, StandInEngine.answerFor(3));
    }

    @Test
    public void httpAuthenticationAnswersReachTheEngine() {
        // The handler is made through its static create by reflection, carrying the id its answer
        // is recorded under.
        OperaHttpAuthHandler first = ReflectionHelpers.callStaticMethod(OperaHttpAuthHandler.class, "create", arg(long.class, 21L));
        engine("onReceivedHttpAuthRequest", arg(OperaHttpAuthHandler.class, first), arg(String.class, "a.example"), arg(String.class, "realm"));
        assertArrayEquals("the default client cancels", new Object[] {false}, StandInEngine.answerFor(21));

        final List<String> asked = new ArrayList<>();
        view.setOperaViewClient(new DefaultViewClient() {
            @Override
            public void onReceivedHttpAuthRequest(OperaViewBase v, OperaHttpAuthHandler handler, String host, String realm) {
                asked.add(host + " " + realm);
                // proceed sends true with the user name and password, in that order.
                handler.proceed("user", "secret");
            }
        });
        OperaHttpAuthHandler second = ReflectionHelpers.callStaticMethod(OperaHttpAuthHandler.class, "create", arg(long.class, 22L));
        engine("onReceivedHttpAuthRequest", arg(OperaHttpAuthHandler.class, second), arg(String.class, "b.example"), arg(String.class, "r"));
        assertEquals(Arrays.asList("b.example r"), asked);
        assertArrayEquals(new Object[] {true, "user", "secret"}, StandInEngine.answerFor(22));
    }

    @Test
    public void clientCertificateChoiceReachesTheEngine() throws Exception {
        KeyStore store = StoreServer.keyStore();
        final X509Certificate cert = (X509Certificate) store.getCertificate("server");
        final PrivateKey key = (PrivateKey) store.getKey("server", "changeit".toCharArray());
        final List<SslClientCertificateCallback> callbacks = new ArrayList<>();
        final List<Principal[]> issuers = new ArrayList<>();
        view.setOperaViewClient(new DefaultViewClient() {
            @Override
            public boolean onReceivedSslClientCertificateRequest(OperaViewBase v, SslClientCertificateCallback callback, String[] keyTypes, Principal[] principals, String host, int port) {
                callbacks.add(callback);
                issuers.add(principals);
                return true;
            }
        });
        // Issuer names travel as DER byte arrays and reach the client as a Principal equal to the
        // certificate's issuer.
        byte[][] principals = {cert.getIssuerX500Principal().getEncoded()};
        assertTrue(this.<Boolean>engine("selectClientCertificate", arg(long.class, 31L), arg(String[].class, new String[] {"RSA"}),
                arg(byte[][].class, principals), arg(String.class, "a.example"), arg(int.class, 443)));
        assertEquals(cert.getIssuerX500Principal(), issuers.get(0)[0]);
        SslClientCertificateCallback callback = callbacks.get(0);
        // proceed needs both a non-empty chain and a key; missing either throws
        // IllegalArgumentException and sends nothing, as the null answer after both attempts
        // shows.
        try {
            callback.proceed(new X509Certificate[] {cert}, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            callback.proceed(new X509Certificate[0], key);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertNull(StandInEngine.answerFor(31));
        callback.proceed(new X509Certificate[] {cert}, key);
        Object[] answer = StandInEngine.answerFor(31);
        // The accepted answer carries the chain as DER byte arrays and the very same key object
        // wrapped in AndroidPrivateKey.
        assertArrayEquals(cert.getEncoded(), ((byte[][]) answer[0])[0]);
        assertSame(key, ((AndroidPrivateKey) answer[1]).getJavaKey());

        // After cancel, the recorded answer for the same id is two nulls.
        callback.cancel();
        assertArrayEquals(new Object[] {null, null}, StandInEngine.answerFor(31));
    }

    @Test
    public void storageQuotaIsDeniedByDefaultAndWithoutClient() {
        // Chrome does not override the quota request, so the inherited behaviour answers false;
        // with no client the answer is also false.
        engine("requestPersistentStorageQuota", arg(String.class, "a.example"), arg(long.class, 1024L), arg(long.class, 41L));
        assertArrayEquals(new Object[] {false}, StandInEngine.answerFor(41));
        page.setClient(null);
        engine("requestPersistentStorageQuota", arg(String.class, "a.example"), arg(long.class, 1024L), arg(long.class, 42L));
        assertArrayEquals(new Object[] {false}, StandInEngine.answerFor(42));
    }

    @Test
    public void windowFocusAndPageRequestsReachTheClients() {
        // onNotifyClose returns false when the client allows closing and true when it refuses;
        // neither call logs closed, which only onClose adds.
        assertFalse(this.<Boolean>engine("onNotifyClose", arg(boolean.class, true)));
        chromeClient.allowClose = false;
        assertTrue(this.<Boolean>engine("onNotifyClose", arg(boolean.class, true)));
        engine("onClose");
        assertTrue(this.<Boolean>engine("shouldCreateWindow", arg(String.class, "http://pop.example/")));
        // The native contents handle passed in has to reach the new window's context unchanged.
        long contents = WebContentsImpl.create();
        assertTrue(this.<Boolean>engine("onCreateWindow", arg(boolean.class, true), arg(boolean.class, false), arg(long.class, contents)));
        assertEquals(contents, chromeClient.created.getNativeWebContents());
        engine("onRequestFocus");
        engine("enterFullscreenMode");
        engine("exitFullscreenMode");
        assertEquals(Arrays.asList("close?", "close?", "closed", "create? http://pop.example/", "created dialog=true gesture=false",
                "focus", "fullscreen", "windowed"), chrome);

        chrome.clear();
        // Levels 0 to 4 map in order to TIP, LOG, WARNING, ERROR and DEBUG.
        for (int level = 0; level <= 4; level++) {
            engine("onConsoleMessage", arg(int.class, level), arg(String.class, "m"), arg(int.class, 9), arg(String.class, "s.js"));
        }
        assertEquals(Arrays.asList("TIP m s.js:9", "LOG m s.js:9", "WARNING m s.js:9", "ERROR m s.js:9", "DEBUG m s.js:9"), chrome);

        // The next three requests go to the events view client, which is expected to log the
        // override question, the unhandled key and the renderer loss in that order.
        assertTrue(this.<Boolean>engine("shouldOverrideUrlLoading", arg(String.class, "http://c.example/")));
        ContentViewCore core = ReflectionHelpers.getField(page, "contentViewCore");
        assertTrue(core.getContentViewClient().shouldSuppressOnScreenKeyboard());
        KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
        engine("handleKeyboardEvent", arg(KeyEvent.class, key));
        ((WebContentsImpl) core.getWebContents()).renderProcessGone();
        assertEquals(Arrays.asList("override? http://c.example/", "unhandled " + key, "renderer gone"), events.log);
    }

    @Test
    public void eventsOfAViewThatIsNotFocusedDoNotReachTheClients() {
        // The new tab takes focus, so page is no longer the focused view.
        view.loadUrlInNewTab("http://b.example/");
        TestEngine.idle();
        assertFalse(page.hasFocus());
        events.log.clear();
        // Requests from the unfocused page are dropped: the alert returns false, and neither
        // client hears the focus or key request.
        assertFalse(this.<Boolean>engine("onJavaScriptAlert", arg(String.class, "u"), arg(String.class, "hi"), arg(long.class, 1L)));
        engine("onRequestFocus");
        engine("handleKeyboardEvent", arg(KeyEvent.class, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertTrue(chrome.isEmpty());
        assertTrue(events.log.isEmpty());
    }

    @Test
    public void caretThatCannotBeScrolledIntoAHiddenViewIsReportedOnce() {
        // Larger than the window: the next measure pass finds part of it hidden.
        view.setLayoutParams(new FrameLayout.LayoutParams(1280, 720));
        // The new size is applied first, and the forced layout that follows lets viewportRect be
        // measured against the window.
        TestEngine.idle();
        view.requestLayout();
        TestEngine.idle();
        Rect viewport = ReflectionHelpers.getField(view, "viewportRect");
        assertTrue("part of the view is hidden", viewport.height() < view.getHeight());
        // Scale times device factor is 1, so caret coordinates and viewport pixels match and the
        // rectangles can be compared directly.
        assertEquals(1f, view.getOperaContentViewManager().getScaleX() * OperaAndroidUtil.getDeviceScaleFactor(), 0.001f);

        // The caret is 10 pixels larger than the visible area on every side, so it cannot be
        // scrolled fully into view.
        Rect caret = new Rect(viewport.left - 10, viewport.top - 10, viewport.right + 10, viewport.bottom + 10);
        ContentViewCore core = ReflectionHelpers.getField(page, "contentViewCore");
        core.getContentViewClient().onCaretBoundsChanged(caret);
        // The same caret reported again is not reported a second time; a null caret reports null
        // for both areas.
        core.getContentViewClient().onCaretBoundsChanged(new Rect(caret));
        assertEquals(Arrays.asList("area " + viewport + " " + caret), chrome);
        core.getContentViewClient().onCaretBoundsChanged(null);
        assertEquals(Arrays.asList("area " + viewport + " " + caret, "area null null"), chrome);

        // Moving the view down hides 100 more pixels: the caret is then scrolled to the middle.
        core.getContentViewClient().onCaretBoundsChanged(caret);
        // With a caret reported, the view is placed 100 pixels lower, and after layout
        // contentViewCore's mScrollY is expected to be 50.
        FrameLayout.LayoutParams moved = new FrameLayout.LayoutParams(1280, 720);
        moved.topMargin = 100;
        view.setLayoutParams(moved);
        TestEngine.idle();
        view.requestLayout();
        TestEngine.idle();
        assertEquals(50, (int) ReflectionHelpers.<Integer>getField(core, "mScrollY"));
    }
}
