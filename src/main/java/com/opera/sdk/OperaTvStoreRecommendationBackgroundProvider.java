/*
 * Serves recommendation background images stored as files in a "tvstore_recommendations"
 * subdirectory of the app cache directory, addressed by content URIs whose last path segment is
 * the file name. onCreate creates the directory, query lists the file names, openFile opens one
 * file in the caller's mode and delete removes one. getBackgroundFile turns a URI into a file
 * inside that directory, and openFile and delete both go through it, so a name that resolves
 * outside the directory is never opened or deleted. getType, insert and update always throw
 * UnsupportedOperationException.
 */
package com.opera.sdk;

import android.annotation.TargetApi;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * ContentProvider implementation for Opera TV Store recommendation backgrounds.
 *
 * <br><br>This class provides access to recommendation backgrounds stored in the cache directory.
 *
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class OperaTvStoreRecommendationBackgroundProvider extends ContentProvider {
    /**
     * URI of the content provider.
     */
    public static final Uri BACKGROUND_URI = Uri.parse("content://com.opera.sdk/tvstore_recommendations");

    /**
     * Query column. Contains recommendation item id.
     */
    public static final String COLUMN_ID = "id";

    @Override
    public boolean onCreate() {
        // Creates the directory when it is missing. The mkdirs result is ignored and true is
        // returned either way, so a failure here only shows later, as an empty query or a failed
        // openFile.
        File backgroundsDir = new File(getBackgroundDirectory());
        if (!backgroundsDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            backgroundsDir.mkdirs();
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!uri.toString().startsWith(BACKGROUND_URI.toString())) {
            throw new IllegalArgumentException("Unsupported URI type");
        }
        // Only an all-null query is accepted; removeStaleBackgrounds in the recommendation service
        // calls it that way and reads only the id column.
        if (projection != null || selection != null || selectionArgs != null || sortOrder != null) {
            throw new IllegalArgumentException("Unsupported query arguments");
        }
        File backgroundsDir = new File(getBackgroundDirectory());
        MatrixCursor result = new MatrixCursor(new String[] { COLUMN_ID });
        // Each plain file becomes one row whose id is its bare file name. Subdirectories are left
        // out. A directory cleared since onCreate lists nothing.
        File[] bgFiles = backgroundsDir.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read, so an empty
        // cursor is returned instead of failing in the loop.
        if (bgFiles == null) {
            return result;
        }
        for (File bgFile : bgFiles) {
            if (!bgFile.isDirectory()) {
                result.addRow(new String[] { bgFile.getName() });
            }
        }
        return result;
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (!uri.toString().startsWith(BACKGROUND_URI.toString())) {
            throw new IllegalArgumentException("Unsupported URI type");
        }
        if (selection != null || selectionArgs != null) {
            throw new IllegalArgumentException("Unsupported query arguments");
        }
        // Returns the number of files removed: 0 for a name that cannot be resolved, a missing
        // file or a directory, 1 only when File.delete succeeds.
        File file = getBackgroundFile(uri);
        if (file == null || !file.exists() || file.isDirectory()) {
            return 0;
        }
        return file.delete() ? 1 : 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!uri.toString().startsWith(BACKGROUND_URI.toString())) {
            throw new IllegalArgumentException("Unsupported URI type");
        }
        // The caller's mode decides access; ContentResolver.openOutputStream asks for "w", which
        // parseMode turns into write-only with create and truncate, so a download replaces any
        // older file of the same name.
        File file = getBackgroundFile(uri);
        if (file == null) {
            throw new FileNotFoundException("Unsupported background path");
        }
        // A directory cleared since onCreate is made again, so the file can be written.
        //noinspection ResultOfMethodCallIgnored
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file,
                                         ParcelFileDescriptor.parseMode(mode));
    }

    private File getBackgroundFile(Uri uri) {
        // A URI with no path segments yields null, which delete reports as 0 rows and openFile as
        // FileNotFoundException.
        String name = uri.getLastPathSegment();
        if (name == null) {
            return null;
        }
        File dir = new File(getBackgroundDirectory());
        File file = new File(dir, name);
        try {
            // The trailing separator makes the prefix test exact: "abc" resolves to <dir>/abc and
            // passes, ".." resolves to the cache directory itself and fails, and a sibling such as
            // "tvstore_recommendationsX" cannot match the prefix either.
            String dirPath = dir.getCanonicalPath() + File.separator;
            if (file.getCanonicalPath().startsWith(dirPath)) {
                return file;
            }
        } catch (IOException ignored) {
        }
        // Reached when the name escapes the directory or canonicalisation throws IOException; both
        // are treated as an unknown file.
        return null;
    }

    private String getBackgroundDirectory() {
        // Rebuilt from getContext() on every call, so onCreate, query, delete and openFile always
        // agree on the same directory.
        return getContext().getCacheDir().getAbsolutePath() + File.separator +
                                     "tvstore_recommendations";
    }
}
