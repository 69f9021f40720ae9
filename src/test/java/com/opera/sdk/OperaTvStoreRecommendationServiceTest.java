/*
 * Drives the recommendation service from start to finish against a local StoreServer: tests add
 * apps to the server's catalogue, start the service, run it once, then look at the posted
 * notifications and stored backgrounds. The service is expected to post one notification per
 * complete catalogue item and store each item's background through the background provider. It is
 * also expected to remove stored backgrounds it did not write, do nothing on a run within twelve
 * hours of a successful one, and try again after a failed server answer. The last two tests check
 * that boot-completed and connectivity broadcasts start the service, the latter only while the
 * active network is connected.
 */
package com.opera.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import standin.StartedServices;
import standin.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class OperaTvStoreRecommendationServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private StoreServer server;

    @Before
    public void setUp() throws Exception {
        // Clears state shared between tests before a new server is configured for the app.
        ShadowOpera.reset();
        server = new StoreServer();
        server.configure(app);
        // Serves the icon and two small backgrounds at the paths the catalogue items point to.
        server.putFile("/img/icon.png", new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        server.putFile("/img/bg1.png", new byte[] {1, 2, 3});
        server.putFile("/img/bg2.png", new byte[] {4, 5, 6});
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Returns the item's fields so a test can change them after adding; a null name leaves the key
     * out, which makes the item incomplete.
     */
    private Map<String, String> addApp(String name, String id, String background) {
        Map<String, String> fields = new HashMap<>();
        if (name != null) {
            fields.put("name", name);
        }
        fields.put("description", "about " + id);
        fields.put("application", id);
        fields.put("appid", id);
        fields.put("image", "/img/icon.png");
        fields.put("background_url", background);
        server.addApp(fields);
        return fields;
    }

    /**
     * Starts the service, then runs the started services and asserts that exactly one ran, so each
     * update() is exactly one full service run.
     */
    private void update() throws Exception {
        OperaTvStoreRecommendationService.ensureRecommendationsActive(app);
        assertEquals(1, StartedServices.run(app));
    }

    private List<String> backgrounds() {
        List<String> ids = new ArrayList<>();
        Cursor cursor = app.getContentResolver().query(OperaTvStoreRecommendationBackgroundProvider.BACKGROUND_URI, null, null, null, null);
        while (cursor.moveToNext()) {
            // Reads column 0 without looking up COLUMN_ID, so the id is expected to be the first
            // column of the query result.
            ids.add(cursor.getString(0));
        }
        cursor.close();
        return ids;
    }

    @Test
    public void eachRecommendationIsPostedWithItsBackgroundStored() throws Exception {
        addApp("News", "news", "/img/bg1.png");
        addApp("Weather", "weather", "/img/bg2.png");
        // A background stored before the run under an id this run never produces; it has to be
        // gone afterwards.
        Uri stale = OperaTvStoreRecommendationBackgroundProvider.BACKGROUND_URI.buildUpon().appendPath("stale").build();
        try (OutputStream out = app.getContentResolver().openOutputStream(stale)) {
            out.write(7);
        }
        update();

        // Notification ids start at 0 and follow catalogue order, so News is 0 and Weather is 1.
        Notification first = shadowOf(notifications).getNotification(0);
        Notification second = shadowOf(notifications).getNotification(1);
        assertEquals("News", first.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("about news", first.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Weather", second.extras.getString(Notification.EXTRA_TITLE));
        // The content intent opens the app through an otvs URL on localhost port 84 with
        // closeWindow=1.
        assertEquals(Uri.parse("otvs://localhost:84/api/tvapps/runapp/news/?closeWindow=1"),
                shadowOf(first.contentIntent).getSavedIntent().getData());

        // The background URI points into the provider; reading it back yields the three bytes
        // served for bg1.png.
        Uri background = Uri.parse(first.extras.getString(Notification.EXTRA_BACKGROUND_IMAGE_URI));
        assertEquals(3, app.getContentResolver().openInputStream(background).read(new byte[8]));
        List<String> stored = backgrounds();
        // Only the two backgrounds written by this run remain.
        assertEquals(2, stored.size());
        assertFalse("stale backgrounds are removed", stored.contains("stale"));
        assertTrue(stored.contains(background.getLastPathSegment()));
    }

    @Test
    public void secondRunWithinTwelveHoursDoesNothing() throws Exception {
        addApp("News", "news", "/img/bg1.png");
        update();
        addApp("Weather", "weather", "/img/bg2.png");
        // The second run falls within the twelve-hour window, so Weather, added between the runs,
        // is not posted.
        update();
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void recommendationsNoLongerServedAreWithdrawnAfterTwelveHours() throws Exception {
        addApp("News", "news", "/img/bg1.png");
        Map<String, String> weather = addApp("Weather", "weather", "/img/bg2.png");
        update();
        weather.remove("name");
        // After 13 hours the window has passed; Weather, now without a name, is no longer a
        // complete item, so its notification is withdrawn and only News remains.
        ShadowSystemClock.advanceBy(Duration.ofHours(13));
        update();
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("News", shadowOf(notifications).getNotification(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void failedServerAnswerPostsNothingAndTheNextRunTriesAgain() throws Exception {
        addApp("News", "news", "/img/bg1.png");
        // A 503 from the API posts nothing and does not start the twelve-hour window, because the
        // run right after it posts.
        server.setApiStatus(503);
        update();
        assertEquals(0, shadowOf(notifications).size());
        server.setApiStatus(200);
        update();
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void itemMissingAFieldIsSkippedWithoutAGapInIds() throws Exception {
        addApp("News", "news", "/img/bg1.png");
        // The nameless item is skipped, yet Weather still gets id 1, so ids count posted items
        // rather than catalogue positions.
        addApp(null, "nameless", "/img/bg1.png");
        addApp("Weather", "weather", "/img/bg2.png");
        update();
        assertEquals(2, shadowOf(notifications).size());
        assertEquals("Weather", shadowOf(notifications).getNotification(1).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void bootCompletedStartsTheService() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // idle lets the broadcast reach its receiver before the started-service queue is read.
        TestEngine.idle();
        assertEquals(OperaTvStoreRecommendationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void connectivityStartsTheServiceOnlyWhenConnected() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a disconnected Ethernet network the broadcast must start nothing, so
        // getNextStartedService returns null.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestEngine.idle();
        assertNull(shadowOf(app).getNextStartedService());

        // The same broadcast with a connected network starts the recommendation service.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestEngine.idle();
        assertEquals(OperaTvStoreRecommendationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
