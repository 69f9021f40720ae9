/*
 * Stand-in for the platform helper android.provider.Browser.getAllBookmarks, which on Robolectric's
 * Android always answers an empty cursor: it reads the bookmark rows of the browser provider, as the
 * helper did on the Android that the manifest targets.
 */
package standin;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.Browser;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Browser.class)
public class ShadowBrowser {
    @Implementation
    protected static Cursor getAllBookmarks(ContentResolver resolver) {
        return resolver.query(Browser.BOOKMARKS_URI, new String[]{"url"}, "bookmark = 1", null, null);
    }
}
