/*
 * Loads every non-empty image and video under the external storage root from the external files
 * store on a background thread, newest added first. Each row has id, display name, MIME type,
 * size, duration and path. The static getCursor performs the query; the loader keeps the returned
 * cursor and starts a load only while none is held.
 */
package com.elleno.onetalk.gallery;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.AsyncTaskLoader;

public class PlusAlbumMediaLoader extends AsyncTaskLoader<Cursor> {
    private static final Uri QUERY_URI = MediaStore.Files.getContentUri("external");
    private static final String[] ALBUM_MEDIA_COLUMNS = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.SIZE,
            "duration",
            MediaStore.MediaColumns.DATA};

    /**
     * This is the same filter as the album query but without grouping, so each row is a single
     * file from any bucket.
     */
    private static final String SELECTION_ALL = "("
            + MediaStore.Files.FileColumns.MEDIA_TYPE + "=?" + " OR "
            + MediaStore.Files.FileColumns.MEDIA_TYPE + "=?" +  ") AND "
            + MediaStore.MediaColumns.SIZE + ">0 AND "
            + MediaStore.MediaColumns.DATA + " LIKE ?";
    private static final String[] SELECTION_ALL_ARGS = {
            String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE),
            String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO),
            Environment.getExternalStorageDirectory().getAbsolutePath() + "%"};

    /**
     * Sorting by DATE_ADDED descending puts the most recently added files first.
     */
    private static final String ORDER_BY = MediaStore.MediaColumns.DATE_ADDED + " DESC";

    public static Cursor getCursor(Context context) {
        ContentResolver cr = context.getContentResolver();
        return cr.query(QUERY_URI, ALBUM_MEDIA_COLUMNS, SELECTION_ALL, SELECTION_ALL_ARGS, ORDER_BY);
    }
    private Cursor cursor;

    public PlusAlbumMediaLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // Once a cursor is held, restarting the loader reuses it instead of querying again.
        if (cursor == null) {
            forceLoad();
        }
    }

    @Override
    public Cursor loadInBackground() {
        cursor = getCursor(getContext());
        return cursor;
    }
}
