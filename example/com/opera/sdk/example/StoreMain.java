/*
 * Puts a two-entry app catalogue on a local store server, where each entry points at an icon and a
 * background path served from the same PNG. It then sends the boot-completed broadcast and idles
 * the main looper so the receivers and services it triggers get to run. It prints which services
 * ran. After the server is closed, it reads every posted notification's title, text, the data URI
 * of the intent it opens, and its background image URI. configure is given Robolectric's
 * application before any app is added.
 */
package com.opera.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.opera.sdk.ShadowOpera;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StartedServices;
import standin.StoreServer;

/**
 * Runs the TV store recommendations the way Android starts them, a boot-completed broadcast, against
 * the stand-in store server with a small catalogue, and prints the notifications posted.
 * Run: mvn -B test -Dtest=StoreMain
 */
@RunWith(RobolectricTestRunner.class)
public class StoreMain {
    @Test
    public void run() throws Exception {
        ShadowOpera.reset();
        Application app = RuntimeEnvironment.getApplication();
        // The path is relative to the working directory, so the test must run from the folder that
        // contains src/main/res.
        byte[] image = Files.readAllBytes(Paths.get("src/main/res/drawable/tvstore_recommendation.png"));
        try (StoreServer server = new StoreServer()) {
            server.configure(app);
            for (String name : new String[] {"News", "Weather"}) {
                // For "News" the id is "news", which gives the paths /icons/news.png and
                // /backgrounds/news.png and the appid "news-1". "Weather" follows the same
                // pattern.
                String id = name.toLowerCase();
                server.putFile("/icons/" + id + ".png", image);
                server.putFile("/backgrounds/" + id + ".png", image);
                Map<String, String> fields = new HashMap<>();
                fields.put("name", name);
                fields.put("description", name + " on your TV");
                fields.put("application", id);
                fields.put("appid", id + "-1");
                fields.put("image", "/icons/" + id + ".png");
                fields.put("background_url", "/backgrounds/" + id + ".png");
                server.addApp(fields);
            }
            System.out.println("store server at " + server.host());
            // Broadcast delivery and any work it starts only run as the main looper is idled.
            // Without the idle call, no service would run and no notification would be posted.
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("services run: " + StartedServices.run(app));
        }
        // This runs after the try block has closed the server. The notifications were already
        // posted during the idle, so they can still be read.
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            System.out.println("notification: " + n.extras.getString(Notification.EXTRA_TITLE) + " - " + n.extras.getString(Notification.EXTRA_TEXT)
                    + "; opens " + shadowOf(n.contentIntent).getSavedIntent().getData()
                    + "; background " + n.extras.getString(Notification.EXTRA_BACKGROUND_IMAGE_URI));
        }
    }
}
