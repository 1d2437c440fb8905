/*
 * Defines the fixed column list for MediaStore file queries, shared as one static array.
 */
package com.elleno.charles.internal.loader;

import android.provider.MediaStore;

/**
 * The columns of an entry row (MediaItem.valueOf reads them); a folder listing puts the entry's
 * path in the MIME type column.
 */
public class MediaItemLoader {
    /**
     * The order is id, title, MIME type, size, date added, and reordering shifts every column
     * index that a cursor built on this projection reports.
     */
    public static final String[] PROJECTION = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.TITLE,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.SIZE,
            MediaStore.Files.FileColumns.DATE_ADDED};
}
