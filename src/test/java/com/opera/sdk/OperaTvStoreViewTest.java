/*
 * Tests the TV store view: setUp builds it in an activity with a client that records its
 * callbacks, initialises and focuses it, and takes its content page from the shadow. Starting the
 * portal or an app is expected to load an https URL in that page and start the recommendation
 * service. An app URL the engine refuses throws and starts nothing. The other tests check that
 * callbacks from the engine reach the client in order and that remote keys are remapped before the
 * page sees them.
 */
package com.opera.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import standin.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class OperaTvStoreViewTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Client callbacks in arrival order, compared as a whole list.
     */
    private final List<String> heard = new ArrayList<>();
    private OperaTvStoreView view;
    private OperaContentView page;

    @Before
    public void setUp() {
        ShadowOpera.reset();
        // The shadow keeps its key log in a static list, so it is cleared here to drop keys from
        // earlier tests.
        ShadowOperaContentView.keyCodes.clear();
        // The server meta-data and TestEngine.start have to come before the view is created and
        // initialised.
        StoreServer.setMetaData(app, "com.opera.tvstore.server", "localhost:8443");
        TestEngine.start();
        Activity activity = Robolectric.setupActivity(Activity.class);
        view = new OperaTvStoreView(activity);
        view.setOperaTvStoreClient(new OperaTvStoreClient() {
            @Override
            public void onPortalClosed() {
                heard.add("portal closed");
            }

            @Override
            public void onAppClosed() {
                heard.add("app closed");
            }

            @Override
            public void onUrlBlocked(String url) {
                heard.add("blocked " + url);
            }
        });
        view.init();
        activity.setContentView(view);
        view.requestFocus();
        // Lets init finish so the shadow holds the content view before it is extracted.
        TestEngine.idle();
        page = Shadow.<ShadowOperaTvStoreView>extract(view).getContentView();
    }

    /**
     * Returns the class name of the next started service, or null when none is queued; each call
     * takes one entry off the queue.
     */
    private String startedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void portalLoadsTheBaseUrlAndStartsRecommendations() {
        view.startPortal();
        TestEngine.idle();
        assertEquals("https://localhost:8443/", page.getUrl());
        assertEquals(OperaTvStoreRecommendationService.class.getName(), startedService());
    }

    @Test
    public void storeAppUrlIsLoadedInItsHttpsForm() {
        // The otvs scheme is replaced by https, and host, port, path and query are kept.
        view.startApp("otvs://localhost:8443/api/tvapps/runapp/news/?closeWindow=1");
        TestEngine.idle();
        assertEquals("https://localhost:8443/api/tvapps/runapp/news/?closeWindow=1", page.getUrl());
        assertEquals(OperaTvStoreRecommendationService.class.getName(), startedService());
    }

    @Test
    public void appUrlTheEngineRefusesThrowsAndStartsNothing() {
        try {
            // A host other than the configured one is refused with this exact message, and nothing
            // is started.
            view.startApp("otvs://elsewhere.example/app");
            fail();
        } catch (RuntimeException e) {
            assertEquals("TvStore Application url is invalid.", e.getMessage());
        }
        assertNull(startedService());
    }

    @Test
    public void portalCallbacksReachTheClient() {
        // The view's engine-side callbacks are invoked by name, as native code would call them.
        StandInEngine.call(view, "onAppClosed");
        StandInEngine.call(view, "onPortalClosed");
        StandInEngine.call(view, "onUrlBlocked", org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, "http://x/"));
        assertEquals(Arrays.asList("app closed", "portal closed", "blocked http://x/"), heard);
    }

    private void press(int keyCode, int action) {
        view.dispatchKeyEvent(new KeyEvent(action, keyCode));
    }

    @Test
    public void remoteKeysAreRemappedBeforeTheEngine() {
        // Play/pause alternates: the down and up of the first press both arrive as PLAY and the
        // next press as PAUSE. F1 to F4 become red, green, yellow and blue, Back and Escape both
        // become DEL, and other keys pass through unchanged.
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.ACTION_DOWN);
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.ACTION_UP);
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.ACTION_DOWN);
        press(KeyEvent.KEYCODE_F1, KeyEvent.ACTION_DOWN);
        press(KeyEvent.KEYCODE_F2, KeyEvent.ACTION_DOWN);
        press(KeyEvent.KEYCODE_F3, KeyEvent.ACTION_DOWN);
        press(KeyEvent.KEYCODE_F4, KeyEvent.ACTION_DOWN);
        press(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_DOWN);
        press(KeyEvent.KEYCODE_ESCAPE, KeyEvent.ACTION_DOWN);
        press(KeyEvent.KEYCODE_A, KeyEvent.ACTION_DOWN);
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE,
                KeyEvent.KEYCODE_PROG_RED, KeyEvent.KEYCODE_PROG_GREEN, KeyEvent.KEYCODE_PROG_YELLOW, KeyEvent.KEYCODE_PROG_BLUE,
                KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_A), ShadowOperaContentView.keyCodes);
    }
}
