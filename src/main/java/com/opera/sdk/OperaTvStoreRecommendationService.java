/*
 * Refreshes TV home-screen recommendation notifications in an IntentService.
 * ensureRecommendationsActive starts it from the view and from the boot and connectivity
 * receivers, and every start command also sets a wake-up alarm that starts the service again 15
 * minutes later, so the service keeps re-arming itself. On the worker thread onHandleIntent runs
 * an update only when the last success is at least 12 hours old or there has been none. An update
 * fetches a JSON array of recommendations and builds one Recommendation per valid item, each
 * downloading its icon. It then writes each distinct background through the background provider,
 * deletes provider files no longer referenced, posts one notification per item and cancels the ids
 * left over from the previous run. The static lastUpdateTime and postedCount carry state between
 * intents and service instances within one process.
 */
package com.opera.sdk;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.opera.sdk.OperaTvStoreRecommendationBackgroundProvider.BACKGROUND_URI;
import static com.opera.sdk.OperaTvStoreRecommendationBackgroundProvider.COLUMN_ID;

/**
 * Service for refreshing Opera TV Store recommendations on Android TV devices.
 *
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class OperaTvStoreRecommendationService extends IntentService {
	/**
	 * WARNING: Triggers recommendations update.
	 *
	 * <p>Starts the recommendation service, which updates recommendations when they are out of date.
	 *
	 * @param context {@link Context}
	 */
	public static void ensureRecommendationsActive(Context context) {
		OperaAndroidUtil.assertMainThread();
		// The intent reaches onStartCommand, which re-arms the alarm. Repeated calls only queue
		// more intents, and onHandleIntent drops those that arrive within 12 hours of a success.
		context.startService(createIntent(context));
    }

    /**
     * Receives device boot intent and activates Opera TV Store recommendations.
     */
    public static class BootupReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the boot-completed action starts the service; any other action delivered to
            // this receiver is ignored.
            if (intent.getAction().endsWith(Intent.ACTION_BOOT_COMPLETED)) {
                Log.i(TAG, "Boot process completed, scheduling recommendations update");
                ensureRecommendationsActive(context);
            }
        }
    }

    /**
     * Receives network connectivity intent and activates Opera TV Store recommendations.
     */
    public static class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo is null when there is no default network, so the service starts
            // only for a network that reports itself connected.
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected()) {
                Log.i(TAG, "Network connectivity available, scheduling recommendations update");
                ensureRecommendationsActive(context);
            }
        }
    }

    /**
     * Default constructor.
     */
    public OperaTvStoreRecommendationService() {
        // TAG names the IntentService worker thread.
        super(TAG);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent, request code 0 and FLAG_UPDATE_CURRENT are the same on every call, so the
        // same PendingIntent comes back each time. AlarmManager.set then replaces the earlier
        // alarm instead of adding one, which leaves at most one pending restart.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, createIntent(this),
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 15 * DateUtils.MINUTE_IN_MILLIS,
                         pendingIntent);
        // The superclass queues the intent for onHandleIntent on its worker thread and supplies
        // the return mode.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            Log.e(TAG, "TV Store recommendations not supported. Minimum required platform version is Android 4.4 KitKat");
            return;
        }
        long now = System.currentTimeMillis();
        // Zero means no success yet in this process, or a failed last run. Example: a success at
        // 08:00 makes runs until 19:59 bail out and the 20:00 run update.
        boolean shouldUpdate = (lastUpdateTime + 12 * DateUtils.HOUR_IN_MILLIS <= now)
                || (lastUpdateTime == 0L);
        if (!shouldUpdate) {
            Log.i(TAG, "Recommendations are up-to-date, bailing out");
            return;
        }
        Log.i(TAG, "Updating recommendations");
        // The config and the icon id are loaded on the first update of each service instance. An
        // icon lookup that returned 0 is retried on the next update.
        if (config == null) {
            config = OperaTvStoreConfig.create(this);
        }
        if (smallIconResource == 0) {
            smallIconResource = getIconResource();
        }
        try {
            // Any exception from fetching, downloading or posting ends up in the catch below.
            // Notifications already posted by then stay posted, but lastUpdateTime is not set.
            Vector<Recommendation> recommendations = fetchRecommendations();
            downloadBackgrounds(recommendations);
            NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
            for (Recommendation r : recommendations) {
                // Indices run densely from 0, so the notification ids are 0..n-1, and posting the
                // same id again replaces the previous notification.
                notificationManager.notify(r.getIndex(), r.buildNotification(this));
            }
            // Ids past the new count belong to recommendations no longer served.
            for (int index = recommendations.size(); index < postedCount; index++) {
                // Example: 5 were posted last time and 3 now, so ids 3 and 4 are cancelled.
                notificationManager.cancel(index);
            }
            postedCount = recommendations.size();
            lastUpdateTime = System.currentTimeMillis();
            // Time from the start of the update to its end, in seconds; 2350 ms is logged as "2.4
            // s".
            float span = (lastUpdateTime - now) / 1000.0f;
            Log.i(TAG, "Recommendations updated successfully, operation took " +
                       String.format(Locale.US, "%.1f s", span));
        } catch (Exception ex) {
            Log.e(TAG, "Unable to update recommendations", ex);
            // Resetting to zero makes the next alarm-driven run try the whole update again instead
            // of waiting 12 hours.
            lastUpdateTime = 0L;
        }
    }

    /**
     * One parsed recommendation. The constructor also downloads its icon, so building one does
     * network I/O on the worker thread.
     */
    private class Recommendation {
        private int index;
        private String description;
        private String application;
        private String appId;
        private String image;
        private String name;
        private String backgroundUrl;
        private int color = DEFAULT_BG_COLOR;
        private Bitmap bitmap;

        /**
         * Any missing required field makes getString throw JSONException, and parseRecommendations
         * then skips this item.
         */
        public Recommendation(int index, JSONObject json) throws JSONException, IOException {
            this.index = index;
            description = json.getString("description");
            application = json.getString("application");
            appId = json.getString("appid");
            image = json.getString("image");
            name = json.getString("name");
            // The background URL is optional: a missing or empty value becomes null.
            backgroundUrl = getOptionalString(json, "background_url");

            URL bitmapUrl = new URL(config.resolveUrl(image));
            URLConnection connection = bitmapUrl.openConnection();
            InputStream inputStream = connection.getInputStream();
            try {
                // BitmapFactory.decodeStream returns null for data it cannot decode, so the
                // notification then gets no large icon.
                bitmap = BitmapFactory.decodeStream(inputStream);
            } finally {
                inputStream.close();
            }
        }

        public int getIndex() {
            return index;
        }

        public String getBackgroundUrl() {
            return config.resolveUrl(backgroundUrl);
        }

        private Uri buildRunAppUri() {
            // The first "https:" in the built URL becomes "otvs:", and OperaTvStoreView.startApp
            // turns "otvs:" back into "https:" before launching.
            String url = config.buildApiUrl("runapp/" + appId, "?closeWindow=1");
            return Uri.parse(url.replaceFirst("https:", "otvs:"));
        }

        public Notification buildNotification(Context context) {
            Intent intent = new Intent(Intent.ACTION_VIEW, buildRunAppUri());
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntent(intent);
            // Request code 0 is shared by every item, but PendingIntents are matched by intent
            // data as well, so each app's URI gets its own PendingIntent.
            PendingIntent pendingIntent = stackBuilder.getPendingIntent(0,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // Gives the same Base64-named provider URI that downloadBackground wrote, so the
            // launcher reads the image through the background provider.
            Uri backgroundUri = toBackgroundUri(getBackgroundUrl());
            Bundle extras = new Bundle();
            extras.putString(Notification.EXTRA_BACKGROUND_IMAGE_URI, backgroundUri.toString());

            return new Notification.BigPictureStyle(new Notification.Builder(context)
                .setContentInfo(name)
                .setContentTitle(name)
                .setContentText(description)
                .setColor(color)
                .setPriority(Notification.PRIORITY_HIGH)
                .setLocalOnly(true)
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_RECOMMENDATION)
                .setLargeIcon(bitmap)
                .setSmallIcon(smallIconResource)
                .setContentIntent(pendingIntent)
                .setExtras(extras)
            ).build();
        }

        /**
         * Returns null both when the property is absent (the JSONException is swallowed) and when
         * it is an empty string.
         */
        private String getOptionalString(JSONObject json, String propertyName) {
            String result = null;
            try {
                result = json.getString(propertyName);
                if ("".equals(result)) {
                    result = null;
                }
            } catch (JSONException ignored) {
            }
            return result;
        }
    }

    private Vector<Recommendation> fetchRecommendations() throws IOException, JSONException {
        // The user agent is the platform http.agent property, a space, then the configured model.
        // The client is closed in the finally block even when the request fails.
        AndroidHttpClient httpClient = AndroidHttpClient.newInstance(
                System.getProperty("http.agent") + ' ' + config.getModel(), this);

        try {
            HttpUriRequest request = new HttpGet(config.buildApiUrl("recommendations", null));
            HttpResponse httpResponse = httpClient.execute(request);

            int statusCode = httpResponse.getStatusLine().getStatusCode();
            // Any status other than 200 raises HttpResponseException, which onHandleIntent logs
            // before resetting lastUpdateTime.
            if (statusCode != HttpURLConnection.HTTP_OK) {
                throw new HttpResponseException(statusCode, "Unexpected server response");
            }

            HttpEntity entity = httpResponse.getEntity();
            String responseString = EntityUtils.toString(entity);
            return parseRecommendations(responseString);
        } finally {
            httpClient.close();
        }
    }

    private Vector<Recommendation> parseRecommendations(String input) throws JSONException {
        // A body that is not a JSON array throws here, which fails the whole update.
        JSONArray json = new JSONArray(input);
        int count = json.length();
        Vector<Recommendation> result = new Vector<>(count);

        for (int i = 0; i < count; i++) {
            try {
                JSONObject item = json.getJSONObject(i);
                // The index is result.size(), not i, so ids stay contiguous after skipped items.
                // Example: items 0, 1 and 2 with item 1 failing give indices 0 and 1.
                result.add(new Recommendation(result.size(), item));
            } catch (JSONException|IOException ex) {
                Log.e(TAG, "Failed to load recommendation " + i + ": " + ex);
            }
        }

        return result;
    }

    private int getIconResource() {
        int resourceId = 0;
        try {
            ComponentName service = new ComponentName(this, OperaTvStoreRecommendationService.class);
            // Reads the icon declared for this service in the package manifest. When the service
            // entry cannot be found the result stays 0 and the error is logged.
            resourceId = getPackageManager().getServiceInfo(service, 0).getIconResource();
        } catch (PackageManager.NameNotFoundException ex) {
            Log.e(TAG, "No icon found for TV Store recommendation service; recommendations will not work!", ex);
        }
        return resourceId;
    }

    private void downloadBackgrounds(Vector<Recommendation> recommendations) throws IOException {
        // The set removes duplicates, so recommendations sharing a background download it once.
        // Example: three items over two URLs cause two downloads.
        Set<String> backgroundUrls = new HashSet<>();
        for (Recommendation r : recommendations) {
            backgroundUrls.add(r.getBackgroundUrl());
        }

        ArrayList<Uri> uris = new ArrayList<>();
        for (String backgroundUrl : backgroundUrls) {
            uris.add(downloadBackground(backgroundUrl));
        }

        // Called only after every download has succeeded; a failed download throws first, so no
        // files are removed.
        removeStaleBackgrounds(uris);
    }

    private Uri downloadBackground(String url) throws IOException {
        Log.i(TAG, "Fetching background resource: " + url);
        URL bitmapUrl = new URL(url);
        URLConnection connection = bitmapUrl.openConnection();
        InputStream inputStream = null;
        OutputStream contentStream = null;

        try {
            inputStream = connection.getInputStream();
            Uri resultUri = toBackgroundUri(url);
            // The write goes through the ContentResolver, so the background provider's openFile
            // creates or truncates the target file.
            contentStream = getContentResolver().openOutputStream(resultUri);
            byte[] buffer = new byte[4096];
            int readCount;
            // The data is copied in 4 KB chunks until read returns -1 at the end of the stream.
            while ((readCount = inputStream.read(buffer)) > 0) {
                contentStream.write(buffer, 0, readCount);
            }
            contentStream.flush();
            return resultUri;
        } finally {
            if (inputStream != null) inputStream.close();
            if (contentStream != null) contentStream.close();
        }
    }

    private void removeStaleBackgrounds(final ArrayList<Uri> effective) {
        ArrayList<Uri> stale = new ArrayList<>();
        // Lists every file the provider holds and rebuilds each URI from its id, so it compares
        // equal to the URIs that downloadBackground returned.
        Cursor cursor = getContentResolver().query(BACKGROUND_URI, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String uidString = cursor.getString(cursor.getColumnIndex(COLUMN_ID));
            Uri imageUri = BACKGROUND_URI.buildUpon().appendPath(uidString).build();
            if (!effective.contains(imageUri)) {
                stale.add(imageUri);
            }
            cursor.moveToNext();
        }
        cursor.close();
        // Stale URIs are collected first and deleted only after the cursor is closed.
        for (Uri uri : stale) {
            getContentResolver().delete(uri, null, null);
        }
    }

    private Uri toBackgroundUri(String url) {
        // The URL-safe alphabet avoids '/' and '+', so the encoded URL forms a single path
        // segment. The same URL always maps to the same file name, which makes repeat downloads
        // overwrite it and the stale check work by name.
        String encoded = Base64.encodeToString(url.getBytes(Charset.forName("UTF-8")),
                Base64.URL_SAFE);
        return BACKGROUND_URI.buildUpon().appendPath(encoded).build();
    }

    private static Intent createIntent(Context context) {
        return new Intent(context, OperaTvStoreRecommendationService.class);
    }

    private static final String TAG = "OperaTvStoreRecommendationService";
    /**
     * Static, so it survives the service being destroyed between intents but is lost with the
     * process. A new process therefore always updates on its first run.
     */
    private static long lastUpdateTime;
    /**
     * Number of notifications posted by the last successful update; it sets the upper bound of the
     * ids that get cancelled.
     */
    private static int postedCount;

    /**
     * Accent colour set on every recommendation notification.
     */
    private static final int DEFAULT_BG_COLOR = 0xFFCC0F16;
    private OperaTvStoreConfig config;

    private int smallIconResource;

}
