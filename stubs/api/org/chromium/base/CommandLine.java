/*
 * Stand-in for the browser engine's Java API (the engine is a host that is not rebuilt here):
 * only the members that com.opera.sdk calls, keeping state plainly; no renderer, no network.
 */
package org.chromium.base;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The engine's process-wide command line. */
public class CommandLine {
    private static CommandLine sInstance;
    private final List<String> mArgs = new ArrayList<>();

    public static boolean isInitialized() {
        return sInstance != null;
    }

    public static void init(String[] args) {
        sInstance = new CommandLine();
        if (args != null) {
            sInstance.appendSwitchesAndArguments(args);
        }
    }

    public static CommandLine getInstance() {
        return sInstance;
    }

    public void appendSwitchesAndArguments(String[] array) {
        Collections.addAll(mArgs, array);
    }
}
