package com.opera.sdk;

import android.os.Build;

import java.text.ParseException;

/**
 * Settings facade over one content view's settings. Every accessor that checks disposal throws
 * IllegalStateException once those settings are disposed.
 */
public final class OperaWebSettings {
    public synchronized String getUserAgentString() {
        // Both the main-thread check and synchronization apply to User-Agent reads and writes.
        OperaAndroidUtil.assertMainThread();
        checkNotDisposed();
        return mContentSettings.getUserAgentOverride();
    }

    public void setCacheMode(int mode) {
        checkNotDisposed();
        throw new RuntimeException("Not implemented yet");
    }

    public synchronized void setUserAgentString(String ua) {
        OperaAndroidUtil.assertMainThread();
        checkNotDisposed();
        mContentSettings.setUserAgentOverride(ua);
    }

    /**
     * Builds a User-Agent string from the default one, inserting the component after the
     * build id and appending the suffix.
     * @param component Text inserted after the build id, or an empty string.
     * @param suffix Text appended at the end, or an empty string.
     * @return The formatted User-Agent string.
     * @throws ParseException If a component is given but the default User-Agent has no build id.
     */
    public String generateUniformUserAgentString(String component, String suffix) throws ParseException {
        // Example: with " Build/XYZ" in the default string, component "Foo" and suffix "Bar",
        // "...; Device Build/XYZ) Rest" becomes "...; Device Build/XYZ; Foo) Rest Bar". Empty
        // strings skip their part. A null component or suffix throws on isEmpty().
        String uaSource = mContentSettings.getDefaultUserAgent();
        String anchor = " Build/" + Build.ID;
        StringBuffer ua = new StringBuffer();
        int index = uaSource.indexOf(anchor);
        // The build id is only required when there is a component to insert after it.
        if (index == -1 && !component.isEmpty()) {
            throw new ParseException(uaSource, 0);
        }
        // Without the build id there is no component, so the whole string is kept
        index = index == -1 ? uaSource.length() : index + anchor.length();
        ua.append(uaSource.substring(0, index));
        if (!component.isEmpty()) {
            ua.append("; " + component);
        }
        ua.append(uaSource.substring(index));
        if (!suffix.isEmpty()) {
            ua.append(" " + suffix);
        }
        return ua.toString();
    }

    /**
     * Enables or disables spatial navigation on the OperaContentView object associated with this instance.
     * @param enable True if spatial navigation should be enabled.
     */
    public void setSpatialNavigationEnabled(boolean enable) {
        OperaAndroidUtil.assertMainThread();
        checkNotDisposed();
        mContentSettings.setSpatialNavigationEnabled(enable);
    }

    /**
     * Checks if spatial navigation is enabled on the OperaContentView object associated with this instance.
     * @return True if spatial navigation is enabled.
     */
    public boolean getSpatialNavigationEnabled() {
        OperaAndroidUtil.assertMainThread();
        checkNotDisposed();
        return mContentSettings.isSpatialNavigationEnabled();
    }

    /**
     * @return the default background color for the view.
     */
    public int getDefaultBackgroundColor() {
        OperaAndroidUtil.assertMainThread();
        checkNotDisposed();
        return mContentSettings.getDefaultBackgroundColor();
    }

    /**
     * Sets the background color to be used by the view as default.
     * @param color The background color to be used.
     */
    public void setDefaultBackgroundColor(int color) {
        OperaAndroidUtil.assertMainThread();
        checkNotDisposed();
        mContentSettings.setDefaultBackgroundColor(color);
    }

    /**
     * @return the default text color for the view.
     */
    public int getDefaultTextColor() {
        OperaAndroidUtil.assertMainThread();
        checkNotDisposed();
        return mContentSettings.getDefaultTextColor();
    }

    /**
     * Sets the text color to be used by content as default.
     * @param color The text color to be used.
     */
    public void setDefaultTextColor(int color) {
        OperaAndroidUtil.assertMainThread();
        checkNotDisposed();
        mContentSettings.setDefaultTextColor(color);
    }

    public boolean getWindowCloseCallbackEnabled() {
        OperaAndroidUtil.assertMainThread();
        checkNotDisposed();
        return mContentSettings.getWindowCloseCallbackEnabled();
    }

    public void setWindowCloseCallbackEnabled(boolean enable) {
        OperaAndroidUtil.assertMainThread();
        checkNotDisposed();
        mContentSettings.setWindowCloseCallbackEnabled(enable);
    }

    /**
     * Holds the content view's settings object, not the view, so disposal is read from the
     * settings.
     */
    OperaWebSettings(OperaContentView cv) {
        mContentSettings = cv.getContentSettings();
    }

    private void checkNotDisposed() {
        if (mContentSettings.isDisposed()) {
            throw new IllegalStateException("OperaWebView disposed");
        }
    }

    private OperaContentSettings mContentSettings;
}
