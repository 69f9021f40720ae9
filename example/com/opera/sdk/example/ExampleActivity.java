/*
 * Reads the start URL from the launching intent, adds a listener to the shared engine instance,
 * and then starts initialization. The config puts the engine's home and library directories under
 * the app's files directory. The browser view is built only when the listener hears onInitialized,
 * so no view exists before the engine is up. On failure the listener only prints the message. Page
 * events from the view are printed to standard output, and onDestroy disposes the view if one was
 * made.
 */
package com.opera.sdk.example;

import android.app.Activity;
import android.os.Bundle;

import com.opera.sdk.DefaultViewClient;
import com.opera.sdk.Opera;
import com.opera.sdk.OperaBrowserUiView;
import com.opera.sdk.OperaViewBase;

import java.io.File;

/**
 * The library's example: an app screen that starts the engine and, once it is up, shows a browser
 * view on the start URL it was given, printing the page events.
 */
public class ExampleActivity extends Activity {
    /**
     * Intent extra key that holds the start URL; ExampleMain sets it. If the extra is missing,
     * startUrl is null and is passed on as it is.
     */
    public static final String EXTRA_URL = "url";

    /**
     * Stays null until the engine reports it is initialized, and stays null if initialization
     * fails. This is why onDestroy checks it first.
     */
    private OperaBrowserUiView browserView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String startUrl = getIntent().getStringExtra(EXTRA_URL);
        Opera opera = Opera.getInstance();
        // The listener is added before initialize is called, so it is already registered when the
        // engine reports back.
        opera.addListener(new Opera.OperaListener() {
            @Override
            public void onInitialized() {
                System.out.println("engine initialized");
                showBrowser(startUrl);
            }

            @Override
            public void onError(Exception e) {
                System.out.println("engine failed: " + e.getMessage());
            }
        });
        opera.initialize(this, new Opera.OperaConfig() {
            @Override
            public String getOperaHome() {
                // Both directories are built from getFilesDir(), so they sit in app-private
                // storage. Home and library are kept in separate subdirectories.
                return new File(getFilesDir(), "opera").getPath();
            }

            @Override
            public String getOperaDir() {
                return new File(getFilesDir(), "opera_lib").getPath();
            }

            @Override
            public String[] getCommandLineArgs() {
                return null;
            }

            @Override
            public boolean isSingleProcess() {
                return false;
            }
        });
    }

    private void showBrowser(String startUrl) {
        // The start URL must be set before init, which loads it. The view tests see started, url
        // and finished events for the start page right after init.
        browserView = new OperaBrowserUiView(this);
        browserView.setStartUrl(startUrl);
        browserView.init();
        setContentView(browserView);
        browserView.requestFocus();
        // The client is set after setContentView, so these callbacks only print and never touch
        // the layout.
        browserView.setOperaViewClient(new DefaultViewClient() {
            @Override
            public void onPageStarted(OperaViewBase view, String url) {
                System.out.println("page started: " + url);
            }

            @Override
            public void onUrlChanged(OperaViewBase view, String url) {
                System.out.println("url changed: " + url);
            }

            @Override
            public void onPageFinished(OperaViewBase view, String url) {
                System.out.println("page finished: " + url);
            }

            @Override
            public void onReceivedError(OperaViewBase view, int errorCode, String description, String failingUrl) {
                System.out.println("error " + errorCode + " (" + description + "): " + failingUrl);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The view is null if the screen is destroyed before the engine finished starting, or if
        // starting failed.
        if (browserView != null) {
            browserView.dispose();
        }
        super.onDestroy();
    }
}
