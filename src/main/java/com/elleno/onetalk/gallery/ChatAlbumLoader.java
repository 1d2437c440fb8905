/*
 * Builds the one-row album cursor that the picker shows as the "All" folder of chat media. The
 * count is the number of messages, and the cover is the cache path of the first message when it
 * has extras.
 */
package com.elleno.onetalk.gallery;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.support.v4.content.AsyncTaskLoader;

import com.elleno.util.JsonModal;
import com.zhihu.matisse.internal.entity.Album;
import com.zhihu.matisse.internal.loader.AlbumFactory;

public class ChatAlbumLoader extends AsyncTaskLoader<Cursor> {

    private JsonModal list;
    private MatrixCursor cursor;

    public ChatAlbumLoader(Context context, JsonModal talks) {
        super(context);
        // The loader moves into entries with ofModal/asModal and back out with pop, so it works on
        // its own clone of the list.
        this.list = talks.clone();
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // Loads only when no cursor exists yet; after onReset the list is null, so nothing loads
        // again.
        if (cursor == null && list != null) {
            forceLoad();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        list = null;
    }

    @Override
    public Cursor loadInBackground() {
        int total = list.length();
        // 取“文件夹”的封面，用第一项
        String path = "";
        // An empty list or a first message without extras leaves the cover as "".
        if (total > 0) {
            list.ofModal(0);
            int type = list.optInt("ctype");
            JsonModal extras = list.asModal("extras");
            if (extras != null) {
                path = ChatAlbumFactory.checkCache(getContext(), list, type, false);
                // This pop leaves the extras entered by asModal; the outer pop below leaves the
                // message entered by ofModal.
                list.pop();
            }
            list.pop();
        }

        cursor = new MatrixCursor(AlbumFactory.ALBUM_COLUMNS);
        // Columns: id and bucket id both ALBUM_ID_ALL, display name "All", cover path, and the
        // total as text.
        cursor.addRow(new String[]{
                Album.ALBUM_ID_ALL, Album.ALBUM_ID_ALL,
                "All", path, String.valueOf(total)});
        return cursor;
    }

}
