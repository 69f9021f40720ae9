/*
 * Stand-in for the browser engine's Java API (the engine is a host that is not rebuilt here):
 * only the members that com.opera.sdk calls, keeping state plainly; no renderer, no network.
 */
package org.chromium.base;

/** The engine's process-wide command line. */
public class CommandLine {
    private static CommandLine sInstance;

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

    /** The stand-in engine reads no switches. */
    public void appendSwitchesAndArguments(String[] array) {
    }
}
