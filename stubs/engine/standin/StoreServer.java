/*
 * Stand-in for the TV store backend, which cannot be had here: a small HTTPS server (the JDK's
 * com.sun.net.httpserver) that serves the files it is given under https://localhost:PORT/ and, on
 * port 84, /api/tvapps/recommendations/ as the JSON array built from the catalogue it is given.
 * Its key store is the one keytool made at build time (system property stub.keystore).
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StoreServer implements AutoCloseable {
    public static final int API_PORT = 84;
    private static final char[] KEY_STORE_PASSWORD = "changeit".toCharArray();

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final List<Map<String, String>> catalogue = new CopyOnWriteArrayList<>();
    private final HttpsServer fileServer;
    private final HttpsServer apiServer;
    private volatile int apiStatus = 200;

    /** The key store that keytool made at build time: the server's key, and the tests' trust store. */
    public static KeyStore keyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keyStore.load(in, KEY_STORE_PASSWORD);
        }
        return keyStore;
    }

    /** Starts both servers; the file server on a free port. */
    public StoreServer() throws Exception {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore(), KEY_STORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        fileServer = start(ssl, 0, "/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = files.get(exchange.getRequestURI().getPath());
                respond(exchange, body == null ? 404 : 200, body == null ? new byte[0] : body);
            }
        });
        apiServer = start(ssl, API_PORT, "/api/tvapps/recommendations/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                JSONArray items = new JSONArray();
                for (Map<String, String> app : catalogue) {
                    items.put(new JSONObject(app));
                }
                respond(exchange, apiStatus, items.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    private static HttpsServer start(SSLContext ssl, int port, String path, HttpHandler handler) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(path, handler);
        server.start();
        return server;
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The server setting that points the app here: host and port of the file server. */
    public String host() {
        return "localhost:" + fileServer.getAddress().getPort();
    }

    /** Points the app's manifest setting com.opera.tvstore.server at this server. */
    public void configure(Context context) {
        setMetaData(context, "com.opera.tvstore.server", host());
    }

    /** Sets a meta-data value of the app's manifest, as its build would. */
    public static void setMetaData(Context context, String name, String value) {
        ApplicationInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo;
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        info.metaData.putString(name, value);
    }

    public void putFile(String path, byte[] data) {
        files.put(path, data);
    }

    /** Adds an app to the catalogue, its fields named as the API names them. */
    public void addApp(Map<String, String> fields) {
        catalogue.add(fields);
    }

    /** The status the recommendations API answers with. */
    public void setApiStatus(int status) {
        apiStatus = status;
    }

    @Override
    public void close() {
        fileServer.stop(0);
        apiServer.stop(0);
    }
}
