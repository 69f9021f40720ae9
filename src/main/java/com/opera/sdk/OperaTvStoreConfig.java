/*
 * Reads the TV Store server host and device model from the application's manifest metadata and
 * builds portal and API URLs from them; a system property takes precedence for the model. The
 * constructor validates both values through sanitizeServer and normalizeModel and leaves a field
 * null when it is missing or invalid. getServer and getModel then fall back to built-in defaults.
 * Instances come from create, and each URL builder goes through getServer.
 */
package com.opera.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

/**
 * Uses device metadata to calculate server and model values
 */
class OperaTvStoreConfig {
    private OperaTvStoreConfig(Context context) {
        try
        {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo =
                pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;

            // string is either a proper host name or is not valid
            server = sanitizeServer(metaData.getString("com.opera.tvstore.server"));

            // System properties override metadata
            model = normalizeModel(System.getProperty("ro.opera.tvstore.model"));
            if (model == null)
                model = normalizeModel(metaData.getString("com.opera.tvstore.model"));
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            Log.w(TAG, "Exception reading TV Store metadata: " + e.getClass().getName());
        }

        if (server == null) {
            Log.w(TAG, "Missing or invalid value for com.opera.tvstore.server, " +
                    "falling back to default \"" + runtimeServer + "\"");
        }
        if (model == null) {
            Log.w(TAG, "Missing or invalid value for com.opera.tvstore.model, " +
                    "falling back to default \"" + runtimeModel + "\"");
        }
    }

    public static OperaTvStoreConfig create(Context context) {
        return new OperaTvStoreConfig(context);
    }

    private String sanitizeServer(String server) {
        if (server != null) {
            // accept only host
            server = server.replaceFirst("^(?:https://)?([^:/]+(?::[0-9]+)?)/?$", "$1");
            if (server.matches("[^:/]+(:[0-9]+)?")) {
                return server;
            }
        }
        return null;
    }

    private String normalizeModel(String model) {
        if (model != null) {
            // accept with or without Model/ prefix
            model = model.replaceFirst("^Model/", "");
            // Needs a part free of '-' and '/', then a hyphen and at least one more character:
            // "Foo-X1" and "Model/Foo-X1" both yield "Model/Foo-X1", while "Foo" yields null.
            if (model.matches("[^-/]+-.+")) {
                return "Model/" + model;
            }
        }
        return null;
    }

    public String getServer() {
        return server != null ? server : runtimeServer;
    }

    public String getBaseUrl() {
        return "https://" + getServer() + "/";
    }

    public String resolveUrl(String relativeUrl) {
        // Leading slashes are stripped so "/apps" and "apps" both follow the base URL's single
        // trailing slash.
        return getBaseUrl() + relativeUrl.replaceFirst("^/+", "");
    }

    public String getModel() {
        return model != null ? model : runtimeModel;
    }

    public String getApiUrl() {
        return "https://" + getServer().replaceFirst("(:[0-9]+)?$", ":84") + "/api/tvapps";
    }

    /**
     * Converts a path and query into an API URL
     */
    public String buildApiUrl(String path, String query) {
        String fullUrl = getApiUrl() + "/";
        if (path != null && path.length() > 0) {
            // Example: path "/apps/list/" and query "?id=7" give the API URL followed by
            // "/apps/list/?id=7"; a null or empty path leaves only the trailing slash.
            fullUrl += path.replaceAll("^/+|/+$", "") + "/";
        }
        if (query != null && query.length() > 0) {
            fullUrl += "?" + query.replaceFirst("^\\?", "");
        }
        return fullUrl;
    }

    private static final String TAG = "OperaTvStoreConfig";
    private static final String runtimeServer = "portal-host.example";
    private static final String runtimeModel = "Model/Demo-Blink";

    /**
     * Null means missing or invalid, and the getters then substitute the runtime defaults.
     */
    private String server = null;
    private String model = null;
}
