/*
 * Stand-in for the browser engine's native library (a host that is not rebuilt here): Robolectric
 * serves the native methods of com.opera.sdk from these shadows. They keep handles and state and
 * call back the @CalledByNative methods as the engine would; no renderer, no network.
 */
package standin;

import com.opera.sdk.OperaCookieManager;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.StringJoiner;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The engine's cookie jar, handing on to the JDK's cookie classes for parsing and matching. */
@Implements(value = OperaCookieManager.class, isInAndroidSdk = false)
public class ShadowOperaCookieManager {
    public static final CookieStore sCookies = new CookieManager().getCookieStore();

    @Implementation
    protected static void nativeSetCookie(String url, String value) {
        for (HttpCookie cookie : HttpCookie.parse("Set-Cookie: " + value)) {
            sCookies.add(URI.create(url), cookie);
        }
    }

    /** The cookies that match the URL's host and path, as "a=1; b=2". */
    @Implementation
    protected static String nativeGetCookie(String url) {
        URI uri = URI.create(url);
        String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
        StringJoiner cookies = new StringJoiner("; ");
        for (HttpCookie cookie : sCookies.get(uri)) {
            if (cookie.getPath() == null || path.startsWith(cookie.getPath())) {
                cookies.add(cookie.getName() + "=" + cookie.getValue());
            }
        }
        return cookies.toString();
    }

    @Implementation
    protected static void nativeRemoveAllCookie() {
        sCookies.removeAll();
    }

    /** Removes the cookies that have no expiry and answers the callback, when one is given. */
    @Implementation
    protected static void nativeRemoveSessionCookies(@ClassName("com.opera.sdk.OperaCookieManager$CookieCallback") Object callback) {
        boolean removed = false;
        for (HttpCookie cookie : new ArrayList<>(sCookies.getCookies())) {
            if (cookie.getMaxAge() == -1) {
                removed |= sCookies.remove(null, cookie);
            }
        }
        if (callback != null) {
            ReflectionHelpers.callStaticMethod(OperaCookieManager.class, "invokeBooleanCookieCallback",
                    ClassParameter.from(callback.getClass(), callback), ClassParameter.from(boolean.class, removed));
        }
    }

    @Implementation
    protected static void nativeFlushCookieStore() {
    }
}
