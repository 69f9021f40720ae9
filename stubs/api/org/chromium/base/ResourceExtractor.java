/*
 * Stand-in for the browser engine's Java API (the engine is a host that is not rebuilt here):
 * only the members that com.opera.sdk calls, keeping state plainly; no renderer, no network.
 */
package org.chromium.base;

/** The resource paks that must be extracted before start-up; the stand-in engine has none. */
public class ResourceExtractor {
    public static void setMandatoryPaksToExtract(String... paks) {
    }
}
