// Stand-in for Matisse (com.zhihu.matisse): file sizes in MB and the file path behind a media uri.
package com.zhihu.matisse.internal.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public final class PhotoMetadataUtils {
    private PhotoMetadataUtils() {
    }

    public static float getSizeInMB(long sizeInBytes) {
        // The size is left unrounded here; Matisse rounds it to one decimal place.
        return sizeInBytes / 1024f / 1024f;
    }

    /** A file uri's path, or the media store's data column of a content uri (null when unknown). */
    public static String getPath(ContentResolver resolver, Uri uri) {
        if (uri == null) return null;
        if ("file".equals(uri.getScheme())) return uri.getPath();
        // A uri of any other scheme gives its whole string here, where Matisse gives
        // uri.getPath().
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) return uri.toString();
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) return null;
            return cursor.getString(0);
        } catch (RuntimeException e) {
            return null;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    public static String getPath(Context context, Uri uri) {
        return getPath(context.getContentResolver(), uri);
    }
}
