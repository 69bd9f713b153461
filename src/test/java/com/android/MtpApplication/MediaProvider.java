/*
 * Answers content queries in two shapes. A query on the media scanner URI gets a one-column
 * cursor, which holds the row "external" only while scanning is set. Any other URI gets every row
 * of the playlists list. Tests set both static fields before or during a run, and each query reads
 * them afresh, so a change shows on the next query.
 */
package com.android.MtpApplication;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import java.util.ArrayList;
import java.util.List;

/** The media provider as a test gives it: the scanner's volume while scanning, and playlist rows. */
public class MediaProvider extends ContentProvider {
    static boolean scanning;
    /**
     * Each row is matched to the columns _ID, NAME and DATA by position, so it must hold exactly
     * three values; MatrixCursor.addRow rejects an array of any other length.
     */
    static final List<Object[]> playlists = new ArrayList<>();

    /**
     * Called before each test, since static fields outlive a single test.
     */
    static void reset() {
        scanning = false;
        playlists.clear();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        if (uri.equals(MediaStore.getMediaScannerUri())) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MEDIA_SCANNER_VOLUME});
            if (scanning) cursor.addRow(new Object[] {"external"});
            return cursor;
        }
        MatrixCursor cursor = new MatrixCursor(new String[] {
                MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME,
                MediaStore.Audio.Playlists.DATA});
        // Projection, selection and order are ignored, so every stored row comes back in list
        // order.
        for (Object[] row : playlists) cursor.addRow(row);
        return cursor;
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
