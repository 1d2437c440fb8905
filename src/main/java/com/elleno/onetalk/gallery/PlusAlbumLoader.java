/*
 * Loads one row per media bucket from the external files store on a background thread. Only
 * non-empty images and videos whose path starts with the external storage root are included. Each
 * row carries an id, the bucket id and name, a data path and the number of files in the bucket.
 * The static getCursor runs the query; the loader runs it when started and keeps the cursor.
 */
package com.elleno.onetalk.gallery;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.AsyncTaskLoader;

public class PlusAlbumLoader extends AsyncTaskLoader<Cursor> {
    private static final Uri QUERY_URI = MediaStore.Files.getContentUri("external");
    private static final String[] PROJECTION = {
            MediaStore.Files.FileColumns._ID,
            "bucket_id",
            "bucket_display_name",
            MediaStore.MediaColumns.DATA,
            "COUNT(*) AS count"};

    /**
     * The third argument is the storage root path followed by %, so the LIKE matches any file path
     * under that root.
     */
    private static final String[] SELECTION_ARGS = {
            String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE),
            String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO),
            Environment.getExternalStorageDirectory().getAbsolutePath() + "%"};
    /**
     * The clause ends with ") GROUP BY (bucket_id" so that, once the where clause is wrapped in
     * parentheses for the query, the grouping joins the SQL and COUNT(*) in the projection counts
     * files per bucket.
     */
    private static final String SELECTION = "("
            + MediaStore.Files.FileColumns.MEDIA_TYPE + "=?" + " OR "
            + MediaStore.Files.FileColumns.MEDIA_TYPE + "=?" + ") AND "
            + MediaStore.MediaColumns.SIZE + ">0 AND "
            + MediaStore.MediaColumns.DATA + " LIKE ?) GROUP BY (bucket_id";

    private static final String BUCKET_ORDER_BY = "datetaken" + " DESC";

    public static Cursor getCursor(Context context) {
        ContentResolver cr = context.getContentResolver();
        return cr.query(QUERY_URI, PROJECTION, SELECTION, SELECTION_ARGS,
                BUCKET_ORDER_BY);
    }
    private Cursor cursor;

    public PlusAlbumLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // A held cursor means a load already ran, so a later start skips forceLoad and no new
        // query is made.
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
