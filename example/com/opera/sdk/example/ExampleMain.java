package com.opera.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.opera.sdk.ShadowOpera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Hosts the example screen under Robolectric: starts it with the URL given as -Durl, runs the
 * main looper so the engine's notices arrive, then closes it.
 * Run: mvn -B test -Dtest=ExampleMain -Durl=example.org
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleMain {
    @Test
    public void run() {
        // The stand-in engine starts as in a new process.
        ShadowOpera.reset();
        String url = System.getProperty("url", "example.org");
        System.out.println("starting the example with " + url);
        Intent intent = new Intent().putExtra(ExampleActivity.EXTRA_URL, url);
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop().destroy();
        System.out.println("example closed");
    }
}
