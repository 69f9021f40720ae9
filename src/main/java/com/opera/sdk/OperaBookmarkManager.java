/*
 * Lets native code add, remove and list bookmarks in the Android browser bookmarks content
 * provider, with each operation running a ContentResolver query, insert or delete through the
 * stored context. The native counterpart is created lazily by getNativePointer; dispose zeroes the
 * pointer, so the next getNativePointer call creates a new one. Listing returns title and URL
 * pairs for rows with folder=0.
 */
package com.opera.sdk;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Browser;

import org.chromium.base.CalledByNative;
import org.chromium.base.JNINamespace;

@JNINamespace("opera::android")
final class OperaBookmarkManager {

    private Context context;
    /**
     * Handle returned by nativeInitBookmarkManager; 0 means no native counterpart exists yet or it
     * was disposed.
     */
    private long nativePointer;

    public OperaBookmarkManager(Context ctx) {
        this.context = ctx;
    }

    /**
     * Inserts only when the count is below limit and the URL is absent; for example, with limit 10
     * and 10 bookmarks this returns false without inserting. The duplicate check matches the exact
     * URL and ignores the title.
     */
    @CalledByNative
    boolean addWebsite(String title, String url, int limit) {
        if (isWithinLimit(limit) && !bookmarkExists(url)) {
            insertBookmark(title, url);
            return true;
        }
        return false;
    }

    @CalledByNative
    private boolean bookmarkExists(String bookmarkUrl) {
        Cursor cursor = queryBookmarkByUrl(bookmarkUrl);
        // A provider that returns no cursor is treated as having no match, so addWebsite goes on
        // to insert.
        if (cursor == null) {
            return false;
        }
        boolean exists = cursor.getCount() > 0;
        cursor.close();
        return exists;
    }

    private Cursor queryBookmarkByUrl(String bookmarkUrl) {
        // No bookmark=1 filter is applied here, unlike in removeWebsite, so any row with this URL
        // counts as existing.
        final Uri BOOKMARKS_URI = Uri.parse("content://com.android.browser/bookmarks");
        final String[] BOOKMARKS_PROJECTION = new String[]{"url"};
        final String BOOKMARKS_WHERE_URL = "url=?";
        String[] whereArgs = new String[]{bookmarkUrl};
        ContentResolver resolver = context.getContentResolver();

        return resolver.query(BOOKMARKS_URI, BOOKMARKS_PROJECTION, BOOKMARKS_WHERE_URL, whereArgs, null);
    }

    private void insertBookmark(String title, String url) {
        ContentValues values = buildBookmarkValues(title, url);
        context.getContentResolver().insert(Browser.BOOKMARKS_URI, values);
    }

    private ContentValues buildBookmarkValues(String title, String url) {
        final String TITLE_TAG = "title";
        final String URL_TAG = "url";
        final String IS_BOOKMARK_TAG = "bookmark";
        ContentValues values = new ContentValues();
        values.put(TITLE_TAG, title);
        values.put(URL_TAG, url);
        // Sets the same flag that removeWebsite matches with bookmark=1.
        values.put(IS_BOOKMARK_TAG, 1);
        return values;
    }

    // A negative limit means no limit.
    private boolean isWithinLimit(int limit) {
        // For example, limit -1 always passes, and limit 0 never passes because a count cannot be
        // below 0.
        return (limit < 0 || getBookmarkCount() < limit);
    }

    private int getBookmarkCount() {
        Cursor cursor = Browser.getAllBookmarks(context.getContentResolver());
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @CalledByNative
    void removeWebsite(String title, String url) {
        final String BOOKMARKS_AND_CLAUSE = " AND ";
        final String BOOKMARKS_WHERE_IS_BOOKMARK = "bookmark=1";
        final String BOOKMARKS_WHERE_URL = "url=?";
        final String BOOKMARKS_WHERE_TITLE = "title=?";
        // Builds the clause bookmark=1 AND url=? AND title=?, and whereArgs must follow the same
        // order, url then title. Only rows matching both values are deleted.
        final String BOOKMARKS_CLAUSE = BOOKMARKS_WHERE_IS_BOOKMARK +
                BOOKMARKS_AND_CLAUSE +
                BOOKMARKS_WHERE_URL +
                BOOKMARKS_AND_CLAUSE +
                BOOKMARKS_WHERE_TITLE;
        String[] whereArgs = new String[]{url, title};
        ContentResolver resolver = context.getContentResolver();
        resolver.delete(Browser.BOOKMARKS_URI, BOOKMARKS_CLAUSE, whereArgs);
    }

    @CalledByNative
    String[][] getWebsites() {
        // queryAllBookmarks throws instead of returning null, so this cursor is never null.
        Cursor cursor = queryAllBookmarks();
        String[][] websites = readBookmarks(cursor);
        cursor.close();
        return websites;
    }

    private Cursor queryAllBookmarks() {
        final Uri BOOKMARKS_URI = Uri.parse("content://com.android.browser/bookmarks");
        final String[] BOOKMARKS_PROJECTION = new String[]{"title", "url"};
        final String BOOKMARKS_WHERE_FOLDER = "folder=0";
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(BOOKMARKS_URI, BOOKMARKS_PROJECTION, BOOKMARKS_WHERE_FOLDER, null, null);
        checkCursorNotNull(cursor);
        return cursor;
    }

    private void checkCursorNotNull(Cursor cursor) {
        if (cursor == null) {
            throw new NullPointerException();
        }
    }

    private String[][] readBookmarks(Cursor cursor) {
        int count = cursor.getCount();
        // When there are no bookmarks, callers get null rather than an empty array.
        if (count <= 0) {
            return null;
        }

        final String TITLE_COL = "title";
        final String URL_COL = "url";
        final int TITLE_COL_INDEX = 0;
        final int URL_COL_INDEX = 1;
        // One row per bookmark, with the title at index 0 and the URL at index 1.
        String[][] bookmarks = new String[count][2];

        for (int i = 0; i < count; i++) {
            cursor.moveToPosition(i);
            // Columns are looked up by name, so this does not depend on their order in the
            // projection.
            bookmarks[i][TITLE_COL_INDEX] = cursor.getString(cursor.getColumnIndex(TITLE_COL));
            bookmarks[i][URL_COL_INDEX] = cursor.getString(cursor.getColumnIndex(URL_COL));
        }

        return bookmarks;
    }

    @CalledByNative
    private void dispose() {
        // Only forgets the handle, so a later getNativePointer creates a fresh native manager.
        nativePointer = 0;
    }

    public long getNativePointer() {
        if (nativePointer == 0) {
            nativePointer = nativeInitBookmarkManager(this);
        }
        return nativePointer;
    }

    private static native long nativeInitBookmarkManager(OperaBookmarkManager manager);
}
