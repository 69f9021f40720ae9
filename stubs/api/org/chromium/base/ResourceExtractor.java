/*
 * Stand-in for the browser engine's Java API (the engine is a host that is not rebuilt here):
 * only the members that com.opera.sdk calls, keeping state plainly; no renderer, no network.
 */
package org.chromium.base;

/** Keeps the names of the resource paks that must be extracted before start-up. */
public class ResourceExtractor {
    private static String[] sMandatoryPaks = new String[0];

    public static void setMandatoryPaksToExtract(String... paks) {
        sMandatoryPaks = paks.clone();
    }
}
