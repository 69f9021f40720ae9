/*
 * Stand-in for Android's legacy android.net.http.AndroidHttpClient, which android-all 15 lacks:
 * only the members that com.opera.sdk calls, handing on to Apache HttpClient 4.0.3.
 */
package android.net.http;

import android.content.Context;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

public final class AndroidHttpClient {
    private final DefaultHttpClient mClient = new DefaultHttpClient();

    private AndroidHttpClient(String userAgent) {
        HttpProtocolParams.setUserAgent(mClient.getParams(), userAgent);
    }

    /**
     * The context is ignored here, so no SSL session cache is set up, unlike Android, which uses a
     * non-null context for one.
     */
    public static AndroidHttpClient newInstance(String userAgent, Context context) {
        return new AndroidHttpClient(userAgent);
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return mClient.execute(request);
    }

    public void close() {
        mClient.getConnectionManager().shutdown();
    }
}
