/*
 * Stand-in for the device's browser content provider (a device component, not rebuilt here), which
 * Robolectric's Android lacks: a small ContentProvider on SQLite answering the authorities
 * com.android.browser and browser, with the bookmarks and history tables that the library's
 * managers read and write. The run or test that needs it registers it.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import org.robolectric.Robolectric;

public class BrowserProvider extends ContentProvider {
    private SQLiteOpenHelper database;

    /** Registers a new, empty provider for both authorities. */
    public static BrowserProvider register() {
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.android.browser;browser";
        return Robolectric.buildContentProvider(BrowserProvider.class).create(info).get();
    }

    @Override
    public boolean onCreate() {
        database = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY, title TEXT, url TEXT, bookmark INTEGER DEFAULT 0, folder INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE history (_id INTEGER PRIMARY KEY, title TEXT, url TEXT, date INTEGER, visits INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The table a URI names: bookmarks or history. */
    private static String table(Uri uri) {
        String table = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
        if (!table.equals("bookmarks") && !table.equals("history")) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return table;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return database.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, database.getWritableDatabase().insert(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return database.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return database.getWritableDatabase().delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
