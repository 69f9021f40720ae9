/*
 * Lets tests start the engine and its views as an app would, then watch what the app is told.
 * start initialises the Opera singleton with a single-process config whose home and library
 * directories lie under the app's files directory. It then drains the main looper so that work
 * posted during start-up runs before the test goes on. browserView builds on start: it makes an
 * activity and an initialised, focused OperaBrowserUiView inside it. Events records each callback
 * as a line of text for tests to compare.
 */
package com.opera.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.InputEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the engine and its views the way an app does, and records what the app hears. */
final class TestEngine {
    private TestEngine() {
    }

    /**
     * The home directory comes from the caller, while the library directory is always files/lib;
     * single-process mode is both reported and passed as a switch.
     */
    static Opera.OperaConfig config(final String home) {
        final Context context = RuntimeEnvironment.getApplication();
        return new Opera.OperaConfig() {
            @Override
            public String getOperaHome() {
                return home;
            }

            @Override
            public String getOperaDir() {
                return new File(context.getFilesDir(), "lib").getPath();
            }

            @Override
            public String[] getCommandLineArgs() {
                return new String[] {"--single-process"};
            }

            @Override
            public boolean isSingleProcess() {
                return true;
            }
        };
    }

    static void start() {
        Context context = RuntimeEnvironment.getApplication();
        Opera.getInstance().initialize(context, config(new File(context.getFilesDir(), "home").getPath()));
        // Work that initialize posts to the main looper runs only when idle drains it, so callers
        // of start see it finished.
        idle();
    }

    /** Runs the call on a thread of its own, one without a Looper, and gives what it threw. */
    static RuntimeException thrownOffTheMainThread(final Runnable call) throws InterruptedException {
        // The AtomicReference carries the exception from the worker thread back to the caller; it
        // stays null if the call returns normally, and Errors are not caught, so they never reach
        // it.
        final AtomicReference<RuntimeException> thrown = new AtomicReference<>();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    call.run();
                } catch (RuntimeException e) {
                    thrown.set(e);
                }
            }
        });
        thread.start();
        // join makes the worker finish before the result is read.
        thread.join();
        return thrown.get();
    }

    static void idle() {
        // Runs every task already due on the main looper, on the calling thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An initialised browser view on the start URL, added to an activity and focused. */
    static OperaBrowserUiView browserView(String startUrl, OperaViewClient client) {
        // start runs again on every call, so each view triggers a fresh initialize.
        start();
        Activity activity = Robolectric.setupActivity(Activity.class);
        OperaBrowserUiView view = new OperaBrowserUiView(activity);
        view.setStartUrl(startUrl);
        view.setOperaViewClient(client);
        view.init();
        activity.setContentView(view);
        view.requestFocus();
        // Lets work posted during init and attachment run before the view is handed back.
        idle();
        return view;
    }

    static OperaContentView primaryView(OperaViewBase view) {
        // StandInEngine.call invokes getPrimaryView on the view's content view manager by name and
        // yields a Long handle, which StandInEngine.view turns into the content view.
        return StandInEngine.view(StandInEngine.<Long>call(view.getOperaContentViewManager(), "getPrimaryView"));
    }

    /** A view client that writes down each event it hears. */
    static class Events extends DefaultViewClient {
        /**
         * Entries are appended in the order the callbacks arrive, each a kind word followed by its
         * arguments.
         */
        final List<String> log = new ArrayList<>();

        @Override
        public void onPageStarted(OperaViewBase view, String url) {
            log.add("started " + url);
        }

        @Override
        public void onPageFinished(OperaViewBase view, String url) {
            log.add("finished " + url);
        }

        @Override
        public void onUrlChanged(OperaViewBase view, String url) {
            log.add("url " + url);
        }

        @Override
        public void onReceivedError(OperaViewBase view, int errorCode, String description, String failingUrl) {
            // Only the code and the failing URL are logged; the description is dropped.
            log.add("error " + errorCode + " " + failingUrl);
        }

        @Override
        public void onUnhandledInputEvent(OperaViewBase view, InputEvent event) {
            log.add("unhandled " + event);
        }

        @Override
        public void onRendererProcessGone(OperaViewBase view) {
            log.add("renderer gone");
        }

        @Override
        public boolean shouldOverrideUrlLoading(OperaViewBase view, String url) {
            log.add("override? " + url);
            // After logging it always returns true, so the view is told that the client takes
            // every URL it is asked about.
            return true;
        }
    }
}
