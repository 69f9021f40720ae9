/*
 * Tests engine start-up and the dynamic URL filter. initialize is asynchronous: the engine reports
 * initializing until the main looper is idled and the listener is told. A config without a home is
 * refused before any state changes. A second initialize is refused both while starting and after.
 * With the filter on, OperaClient.onBeforeUrlRequest decides each load: returning the same URL
 * lets it pass, another URL redirects, and null or no client denies it.
 */
package com.opera.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.webkit.WebViewClient;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OperaTest {
    /**
     * Robolectric's application serves as the context for every initialize call.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() {
        ShadowOpera.reset();
    }

    @Test
    public void initializeTellsTheListenerOnceTheEngineIsUp() {
        final boolean[] told = new boolean[1];
        Opera opera = Opera.getInstance();
        opera.addListener(new Opera.OperaListener() {
            @Override
            public void onInitialized() {
                // Reads isInitialized inside the callback, which shows the engine already counts
                // as initialized when listeners run.
                told[0] = Opera.getInstance().isInitialized();
            }

            @Override
            public void onError(Exception e) {
                fail(e.toString());
            }
        });
        opera.initialize(context, TestEngine.config("/data/home"));
        // The engine stays in the initializing state until the posted start-up work runs on the
        // idled looper.
        assertTrue(opera.isInitializing());
        TestEngine.idle();
        assertTrue(told[0]);
        assertFalse(opera.isInitializing());
    }

    @Test
    public void configWithoutHomeIsRefusedAndLeavesTheEngineAlone() {
        Opera opera = Opera.getInstance();
        try {
            opera.initialize(context, TestEngine.config(null));
            fail();
        } catch (RuntimeException e) {
            assertEquals("Illegal configuration value: getOperaHome() returned null", e.getMessage());
        }
        // The refusal left no state behind, so a later normal start still succeeds.
        assertFalse(opera.isInitializing());
        assertFalse(opera.isInitialized());
        TestEngine.start();
        assertTrue(opera.isInitialized());
    }

    @Test
    public void secondInitializeIsRefused() {
        Opera opera = Opera.getInstance();
        opera.initialize(context, TestEngine.config("/data/home"));
        try {
            opera.initialize(context, TestEngine.config("/data/home"));
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Opera is initializing", e.getMessage());
        }
        TestEngine.idle();
        try {
            opera.initialize(context, TestEngine.config("/data/home"));
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Opera already initialized", e.getMessage());
        }
    }

    /**
     * Builds a view, drops the start page's events, and can install a client. That client returns
     * the URL itself when answer is "same"; otherwise it returns answer unchanged, which includes
     * null. It then enables the filter, loads b.example, and returns the logged events.
     */
    private List<String> loadThroughFilter(final String answer, boolean withClient) {
        TestEngine.Events events = new TestEngine.Events();
        OperaBrowserUiView view = TestEngine.browserView("a.example", events);
        events.log.clear();
        Opera opera = Opera.getInstance();
        if (withClient) {
            opera.setOperaClient(new OperaClient() {
                @Override
                public String onBeforeUrlRequest(String url) {
                    return "same".equals(answer) ? url : answer;
                }
            });
        }
        opera.setDynamicUrlFilterEnabled(true);
        view.loadUrlInCurrentTab("http://b.example/");
        TestEngine.idle();
        return events.log;
    }

    @Test
    public void urlFilterAllowsTheSameUrl() {
        assertEquals(Arrays.asList("started http://b.example/", "url http://b.example/", "finished http://b.example/"),
                loadThroughFilter("same", true));
    }

    @Test
    public void urlFilterRedirectsToAnotherUrl() {
        assertEquals(Arrays.asList("started http://c.example/", "url http://c.example/", "finished http://c.example/"),
                loadThroughFilter("http://c.example/", true));
    }

    @Test
    public void urlFilterDeniesOnNullAndWithoutClient() {
        // A denied load logs a single error with ERROR_UNKNOWN and the requested URL, and no
        // started or finished events.
        List<String> denied = Arrays.asList("error " + WebViewClient.ERROR_UNKNOWN + " http://b.example/");
        assertEquals(denied, loadThroughFilter(null, true));
        // The case without a client starts from a reset engine.
        ShadowOpera.reset();
        assertEquals(denied, loadThroughFilter("same", false));
    }
}
