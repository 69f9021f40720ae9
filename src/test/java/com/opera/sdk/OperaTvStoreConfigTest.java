/*
 * Checks how the store config turns the server and model meta-data into the host, model string and
 * URLs the store uses. Each test goes through config(), which writes both meta-data keys and only
 * then calls OperaTvStoreConfig.create, so the values are in place before create reads them.
 * tearDown clears the model system property that one test sets, because a leftover value would
 * override the meta-data in later tests.
 */
package com.opera.sdk;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class OperaTvStoreConfigTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        System.clearProperty("ro.opera.tvstore.model");
    }

    /**
     * Writes both keys on every call, null included, so a value from an earlier call never carries
     * into the next config.
     */
    private OperaTvStoreConfig config(String server, String model) {
        StoreServer.setMetaData(context, "com.opera.tvstore.server", server);
        StoreServer.setMetaData(context, "com.opera.tvstore.model", model);
        return OperaTvStoreConfig.create(context);
    }

    @Test
    public void serverIsSanitisedToHostAndPort() {
        assertEquals("store.example", config("store.example", null).getServer());
        assertEquals("store.example:8443", config("store.example:8443", null).getServer());
        // An https URL is reduced to host and port, dropping the scheme and the trailing slash.
        assertEquals("store.example:8443", config("https://store.example:8443/", null).getServer());
        // An http scheme, a path or a missing value each make the config fall back to
        // portal-host.example instead of keeping part of the input.
        assertEquals("portal-host.example", config("http://store.example", null).getServer());
        assertEquals("portal-host.example", config("store.example/portal", null).getServer());
        assertEquals("portal-host.example", config(null, null).getServer());
        assertEquals("https://store.example:8443/", config("store.example:8443", null).getBaseUrl());
        // A leading double slash is resolved against the https base, so the result has a single
        // slash after the host.
        assertEquals("https://store.example/img/a.png", config("store.example", null).resolveUrl("//img/a.png"));
    }

    @Test
    public void modelIsNormalisedAndTheSystemPropertyWins() {
        assertEquals("Model/Brand-X1", config("s", "Brand-X1").getModel());
        // A model that already starts with Model/ is not prefixed a second time.
        assertEquals("Model/Brand-X1", config("s", "Model/Brand-X1").getModel());
        // A model without a dash, such as BrandX1, is replaced by Demo-Blink rather than prefixed.
        assertEquals("Model/Demo-Blink", config("s", "BrandX1").getModel());
        // Once the ro.opera.tvstore.model system property is set, it wins over the meta-data
        // model.
        System.setProperty("ro.opera.tvstore.model", "Other-Y2");
        assertEquals("Model/Other-Y2", config("s", "Brand-X1").getModel());
    }

    @Test
    public void apiUrlsGoToPort84() {
        OperaTvStoreConfig config = config("store.example:8443", null);
        // The API URL keeps the configured host but replaces port 8443 with 84.
        assertEquals("https://store.example:84/api/tvapps", config.getApiUrl());
        // buildApiUrl trims extra slashes from the path and puts one slash after it, so null,
        // "recommendations" and "/apps/" all end in a single slash; a query gets a leading ?
        // whether or not the caller gave one.
        assertEquals("https://store.example:84/api/tvapps/", config.buildApiUrl(null, null));
        assertEquals("https://store.example:84/api/tvapps/recommendations/", config.buildApiUrl("recommendations", null));
        assertEquals("https://store.example:84/api/tvapps/apps/?q=1", config.buildApiUrl("/apps/", "?q=1"));
        assertEquals("https://store.example:84/api/tvapps/?q=1", config.buildApiUrl("", "q=1"));
    }
}
