/*
 * Exercises the content provider that keeps recommendation backgrounds as files under
 * BACKGROUND_URI: one file per last path segment, written and read through the ContentResolver,
 * listed by a query on the bare URI and removed by delete. The tests expect a name that leads out
 * of the directory to be refused with FileNotFoundException. Any other URI, any projection and any
 * selection are expected to be refused with IllegalArgumentException. One test also checks that
 * the provider keeps working after the system wipes its cache folder.
 */
package com.opera.sdk;

import static com.opera.sdk.OperaTvStoreRecommendationBackgroundProvider.BACKGROUND_URI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OperaTvStoreRecommendationBackgroundProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * The id is appended as a single path segment, and the same id is what a query returns in the
     * COLUMN_ID column.
     */
    private Uri background(String id) {
        return BACKGROUND_URI.buildUpon().appendPath(id).build();
    }

    @Test
    public void backgroundsAreWrittenReadListedAndDeleted() throws Exception {
        try (OutputStream out = resolver.openOutputStream(background("one"))) {
            out.write(new byte[] {1, 2});
        }
        try (InputStream in = resolver.openInputStream(background("one"))) {
            // The two bytes written come back as two bytes read into a four-byte buffer, so
            // nothing is padded.
            assertEquals(2, in.read(new byte[4]));
        }
        Cursor cursor = resolver.query(BACKGROUND_URI, null, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("one", cursor.getString(cursor.getColumnIndex(OperaTvStoreRecommendationBackgroundProvider.COLUMN_ID)));
        cursor.close();

        // delete reports how many backgrounds it removed: 1 the first time, then 0 once the file
        // is gone, rather than throwing.
        assertEquals(1, resolver.delete(background("one"), null, null));
        assertEquals("a missing background", 0, resolver.delete(background("one"), null, null));

        // The system may clear the cache: the list is then empty, and backgrounds can still be written.
        new File(RuntimeEnvironment.getApplication().getCacheDir(), "tvstore_recommendations").delete();
        // With the tvstore_recommendations folder gone, the query gives an empty cursor instead of
        // failing, and the write that follows still succeeds, so the folder has to be recreated
        // when needed.
        cursor = resolver.query(BACKGROUND_URI, null, null, null, null);
        assertEquals(0, cursor.getCount());
        cursor.close();
        resolver.openOutputStream(background("two")).close();
    }

    @Test
    public void nameLeadingOutsideTheDirectoryIsRefused() {
        try {
            // appendPath encodes the slash, so the provider receives one segment that decodes to
            // ../outside and must refuse to open it.
            resolver.openOutputStream(background("../outside"));
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void otherUrisAndQueryArgumentsAreRefused() {
        Uri other = Uri.parse("content://com.opera.sdk/other");
        // Each refused form is wrapped as a Runnable so one loop can check them all; a call that
        // returns normally reaches fail(), whose AssertionError is not caught.
        Runnable[] calls = {
            () -> resolver.query(other, null, null, null, null),
            () -> resolver.query(BACKGROUND_URI, new String[] {"id"}, null, null, null),
            () -> resolver.query(BACKGROUND_URI, null, "id=?", new String[] {"x"}, null),
            () -> resolver.delete(other, null, null),
            () -> resolver.delete(background("one"), "id=?", null),
        };
        for (Runnable call : calls) {
            try {
                call.run();
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
