package com.opera.sdk;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.chromium.base.CalledByNative;
import org.chromium.base.CommandLine;
import org.chromium.base.JNINamespace;
import org.chromium.base.PathUtils;
import org.chromium.base.ResourceExtractor;
import org.chromium.base.library_loader.LibraryLoader;
import org.chromium.content.browser.BrowserStartupController;
import org.chromium.content.browser.TracingControllerAndroid;

/**
 * Process-wide singleton that starts the browser engine once. All public methods must run on the
 * main thread.
 */
@JNINamespace("opera::android")
public final class Opera {

    private static final String TAG = "Opera";

    /**
     * Private data directory suffix, set before the native library is loaded.
     */
    private static final String JNI_SDK_SUFFIX = "opera_sdk";

    /**
     * Interface for setting initial Opera configurations.
     */
    public interface OperaConfig {
        /**
         * Specifies directory where Opera will store internal files. Specified path must not be null.
         */
        String getOperaHome();

        /**
         * Specifies directory of Opera libraries. Specified path must not be null.
         */
        String getOperaDir();

        /**
         * Specifies command line parameters for Chromium library. This method can return null.
         */
        String[] getCommandLineArgs();

        /**
         * Specifies whether browser processes are started in single process mode.
         */
        boolean isSingleProcess();
    }

    /**
     * Interface for receiving initialization events.
     */
    public interface OperaListener {
        void onInitialized();

        void onError(Exception e);
    }

    private List<OperaListener> listeners;

    /**
     * Callback for Opera Client
     */
    private OperaClient client;

    private static Opera instance = null;

    private static boolean initialized = false;

    private boolean initializing = false;

    private TracingControllerAndroid tracingController;

    private OperaConfig config;

    private Context context;

    /**
     * Lazy creation is guarded by the class lock, so concurrent first calls get the same instance.
     */
    public static Opera getInstance() {
        synchronized (Opera.class) {
            if (instance == null) {
                instance = new Opera();
            }
        }
        return instance;
    }

    private Opera() {
        // Copy-on-write lets a listener remove itself while the init callbacks are iterating the
        // list.
        listeners = new CopyOnWriteArrayList<Opera.OperaListener>();
    }

    /**
     * Sets OperaClient to allow client use Opera internal callbacks
     *
     * @param operaClient OperaClient to be used
     */

    public void setOperaClient(OperaClient operaClient) {
        OperaAndroidUtil.assertMainThread();
        this.client = operaClient;
    }

    /**
     * Enables/disables dynamic url filter
     * per the documentation of OperaClient.onBeforeUrlRequest(String url) methods
     *
     * @param enabled Whether filter should be enabled of disabled
     */

    public void setDynamicUrlFilterEnabled(boolean enabled) {
        OperaAndroidUtil.assertMainThread();
        nativeSetDynamicUrlFilterEnabled(enabled);

    }

    /**
     * Adds {@code OperaListener} to be notified of initialization events. These events will not be
     * called immediately for a given instance, though it will be notified eventually (either success or error
     * callback).
     */
    public void addListener(OperaListener listener) {
        OperaAndroidUtil.assertMainThread();
        // Listeners are cleared after the first result, so one added after success would never be
        // called.
        if (initialized) {
            throw new IllegalStateException("Opera already initialized");
        }
        listeners.add(listener);
    }

    /**
     * Removes previously added {@link OperaListener}.
     */
    public void removeListener(OperaListener listener) {
        OperaAndroidUtil.assertMainThread();
        listeners.remove(listener);
    }

    /**
     * Checks if Opera instance is initialized (if method {@code initialize} was called and initialization
     * finished successfully).
     */
    public boolean isInitialized() {
        OperaAndroidUtil.assertMainThread();
        return initialized;
    }

    /**
     * Checks if Opera instance is being initialized at this moment.
     */
    public boolean isInitializing() {
        OperaAndroidUtil.assertMainThread();
        return initializing;
    }

    /**
     * Performs trivial check if opera is initialized and throws exception if it is not.
     */
    public void throwIfNotInitialized() {
        OperaAndroidUtil.assertMainThread();
        if (!initialized) {
            throw new IllegalStateException("Opera not initialized");
        }
    }

    /**
     * Initializes Opera SDK with given context and config. OperaListener can be set to be notified when Opera is fully
     * initialized.
     */

    public void initialize(Context context, final OperaConfig config) {
        OperaAndroidUtil.assertMainThread();
        // Checked before any state changes, so an unsupported device leaves the instance
        // untouched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            throw new UnsupportedOperationException("Unsupported platform version (Opera requires at Android 4.1 Jelly Bean)");
        }
        // A call is rejected while startup is pending or after it succeeded. After a failure,
        // initializing is reset and initialize may be called again.
        if (initializing) {
            throw new IllegalStateException("Opera is initializing");
        }
        if (initialized) {
            throw new IllegalStateException("Opera already initialized");
        }

        if (context == null) {
            throw new IllegalArgumentException("Illegal argument value: context is null");
        }
        if (config == null) {
            throw new IllegalArgumentException("Illegal argument value: config is null");
        }
        // Both paths go to nativeInit, so null is rejected here before any startup work.
        if (config.getOperaHome() == null) {
            throw new RuntimeException("Illegal configuration value: getOperaHome() returned null");
        }
        if (config.getOperaDir() == null) {
            throw new RuntimeException("Illegal configuration value: getOperaDir() returned null");
        }

        // Keeps the application context so the singleton does not hold on to a short-lived
        // activity.
        this.context = context.getApplicationContext();
        this.config = config;

        Log.d(TAG, "Starting initialization");

        // The command line must exist before browser startup reads its switches.
        initCommandLine();
        boolean singleProcess = config.isSingleProcess();
        // Set before startup so the catch path can clear it even when initBrowserProcess throws.
        initializing = true;
        try {
            initBrowserProcess();
            BrowserStartupController.get(this.context).startBrowserProcessesAsync(
                    new BrowserStartupController.StartupCallback() {
                        @Override
                        public void onSuccess(boolean alreadyStarted) {
                            onInitSucceeded();
                        }

                        @Override
                        public void onFailure() {
                            notifyInitError(new RuntimeException("Unable to initialize Opera: Browser process startup failed"));
                        }
                    }, singleProcess);
        } catch (Exception e) {
            // Synchronous startup failures reach listeners through the same onError path as async
            // failure.
            notifyInitError(new RuntimeException("Unable to initialize Opera: " + e.getMessage(), e));
        }

    }

    Context getContext() {
        return context;
    }

    private void onInitSucceeded() {
        tracingController = new TracingControllerAndroid(context);
        tracingController.registerReceiver(getContext());
        // Flags change before listeners run, so isInitialized already returns true inside
        // onInitialized.
        initialized = true;
        initializing = false;
        Log.d(TAG, "Initialization finished");
        for (OperaListener listener : listeners) {
            listener.onInitialized();
        }
        listeners.clear();
    }

    private void notifyInitError(Exception exception) {
        // initialized stays false, so initialize may be retried after an error.
        initializing = false;
        Log.w(TAG, "Initialization exception: " + exception);
        for (OperaListener listener : listeners) {
            listener.onError(exception);
        }
        listeners.clear();
    }

    private void initCommandLine() {
        // If the command line was already set up, the config arguments are not applied.
        if (!CommandLine.isInitialized()) {
            CommandLine.init(null);
            if (config.getCommandLineArgs() != null) {
                CommandLine.getInstance().appendSwitchesAndArguments(config.getCommandLineArgs());
            }
        }
    }

    private static final String[] mandatoryPakNames = {"natives_blob.bin", "snapshot_blob.bin"};

    /**
     * Order matters. Extraction, data paths and resource ids are set before the native library
     * loads, and nativeInit runs only after it is loaded.
     */
    private void initBrowserProcess() {
        ResourceExtractor.setMandatoryPaksToExtract(mandatoryPakNames);
        PathUtils.setPrivateDataDirectorySuffix(JNI_SDK_SUFFIX);
        loadResourceIds(context, org.chromium.content.R.class);
        loadResourceIds(context, org.chromium.ui.R.class);
        LibraryLoader.ensureInitialized();
        nativeInit(this, config.getOperaHome(), config.getOperaDir());
    }

    private static native void nativeInit(Opera opera, String opera_home, String lib_opera_dir);

    /**
     * Replaces resource ids of the library's R class with the ids of same-named resources in the app package.
     */
    private static void loadResourceIds(Context context, Class<?> rClass) {
        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        for (Class<?> resClass : rClass.getClasses()) {
            String resourceIdTypeName = resClass.getSimpleName();
            for (Field field : resClass.getFields()) {
                String fieldName = field.getName();
                // Style resources use dots, e.g. field Theme_Foo_Bar is looked up as
                // Theme.Foo_Bar.
                if (fieldName.startsWith("Theme_")) {
                    fieldName = fieldName.replace("Theme_", "Theme.");
                }
                int id = resources.getIdentifier(fieldName, resourceIdTypeName, packageName);
                // getIdentifier returns 0 when no resource matches, and that aborts
                // initialization.
                if (id == 0) {
                    throw new RuntimeException("Resource R." + resourceIdTypeName + "." + fieldName + " does not exist in " + packageName + " package");
                }
                try {
                    // R fields are static, so the target object is null.
                    field.setInt(null, id);
                } catch (Throwable t) {
                    throw rethrowUnchecked(t);
                }
            }
        }
    }


    private static native void nativeSetDynamicUrlFilterEnabled(boolean enabled);

    private static native void nativeDynamicUrlFilterAllow(long request);

    private static native void nativeDynamicUrlFilterDeny(long request);

    private static native void nativeDynamicUrlFilterRedirect(long request, String redirect);

    @CalledByNative
    private void onBeforeUrlRequest(long request, String url) {
        if (client != null) {
            String redirect = client.onBeforeUrlRequest(url);
            // url.equals(null) is false, so a null return falls through to the deny branch.
            if (url.equals(redirect)) {
                nativeDynamicUrlFilterAllow(request);
            } else if (redirect == null) {
                nativeDynamicUrlFilterDeny(request);
            } else {
                nativeDynamicUrlFilterRedirect(request, redirect);
            }
        } else {
            // Without a client, every filtered request is denied.
            nativeDynamicUrlFilterDeny(request);
        }
    }

    /**
     * Throws t unchanged, even a checked exception, because the cast to T is erased. The return
     * type only lets callers write "throw".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T) t; // rely on vacuous cast
    }
}
