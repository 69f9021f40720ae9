/*
 * Records and reads browsing history through Android's content resolver at a fixed browser history
 * URI, with native code calling in through the @CalledByNative methods. addHistoryItem raises the
 * visit count of rows whose title and url both match, or inserts a new row with one visit.
 * getHistoryItems copies title, url and date of every row into HistoryItem objects for native code
 * to read. getNativeHandle creates the native handle lazily and dispose forgets it, so the next
 * getNativeHandle call creates a new one.
 */
package com.opera.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Date;

import org.chromium.base.AccessedByNative;
import org.chromium.base.CalledByNative;
import org.chromium.base.JNINamespace;

@JNINamespace("opera::android")
final class OperaHistoryManager {
    private native static long nativeInitHistoryManager(OperaHistoryManager operaHistoryManager);

    private Context context;
    /**
     * Zero means there is no native counterpart yet; getNativeHandle fills it on demand and
     * dispose resets it.
     */
    private long nativeHistoryManager;

    public static final Uri historyUri = Uri.parse("content://com.android.browser/history");

    public OperaHistoryManager(Context context) {
        this.context = context;
    }

    @CalledByNative
    private void addHistoryItem(String title, String url) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("url", url);
        // Milliseconds since the epoch; it goes into both the update and the insert, so an
        // existing row's date moves to the latest visit.
        values.put("date", new Date().getTime());

        // Both title and url must be equal to match, so the same url under a new title starts a
        // separate row.
        Cursor cursor = context.getContentResolver().query(historyUri, new String[] { "date", "visits" }, "title=? AND url=?", new String[] { title, url }, null);
        // Without a history provider the visit cannot be recorded.
        if (cursor == null) {
            return;
        }
        if(cursor.getCount() > 0) {
            cursor.moveToFirst();
            // Example: a row with visits 3 is written back with 4. The update reuses the same
            // selection, so every matching row receives this count.
            values.put("visits", 1 + cursor.getInt(cursor.getColumnIndex("visits")));
            context.getContentResolver().update(historyUri, values, "title=? AND url=?", new String[] { title, url });
        } else {
            values.put("visits", 1);
            context.getContentResolver().insert(historyUri, values);
        }
        cursor.close();
    }

    @CalledByNative
    private void clearHistory() {
        context.getContentResolver().delete(historyUri, null, null);
    }

    class HistoryItem {
        @AccessedByNative private String title;
        @AccessedByNative private String url;
        @AccessedByNative private long date;

        private HistoryItem() {
        }
    }

    @CalledByNative
    HistoryItem[] getHistoryItems() {
        // Stays null when the cursor has no rows, so native code receives null rather than a
        // zero-length array.
        HistoryItem[] items = null;
        Cursor cursor = context.getContentResolver().query(historyUri, new String[] { "title", "url", "date" }, null, null, null);
        int itemCount = cursor.getCount();
        if(itemCount > 0) {
            items = new HistoryItem[itemCount];
            for(int currentItem = 0; currentItem < itemCount; ++currentItem) {
                cursor.moveToPosition(currentItem);
                items[currentItem] = new HistoryItem();
                items[currentItem].title = cursor.getString(cursor.getColumnIndex("title"));
                items[currentItem].url = cursor.getString(cursor.getColumnIndex("url"));
                items[currentItem].date = cursor.getLong(cursor.getColumnIndex("date"));
            }
        }
        cursor.close();

        return items;
    }

    @CalledByNative
    private void dispose() {
        nativeHistoryManager = 0;
    }

    public long getNativeHandle() {
        if(nativeHistoryManager == 0) {
            // The first call after construction or after dispose creates the native object,
            // passing this so native code can call back.
            nativeHistoryManager = nativeInitHistoryManager(this);
        }
        return nativeHistoryManager;
    }
}
