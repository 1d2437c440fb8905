package com.elleno.onetalk.gallery;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.support.v4.content.AsyncTaskLoader;

import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.internal.entity.Album;
import com.zhihu.matisse.internal.loader.AlbumFactory;

public class ChatAlbumMediaLoader extends AsyncTaskLoader<Cursor> {

    private Album album;
    private boolean capture;
    private JsonModal list;

    private MatrixCursor cursor;

    public ChatAlbumMediaLoader(Context context, Album album, boolean capture, JsonModal list) {
        super(context);
        this.album = album;
        this.capture = capture;
        // A clone, because loadInBackground moves through entries with ofModal/asModal and pop.
        this.list = list.clone();
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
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
        cursor = new MatrixCursor(AlbumFactory.ALBUM_MEDIA_COLUMNS);
        // Placeholder row with id -1 for taking a photo; it has an empty uri and zeros for the
        // other values.
        if (capture) {
            String uri = "";
            int type = 0, size = 0;
            cursor.addRow(new Object[]{
                    -1L, "Capture", uri, type, size});
        }
        JsonModal list = this.list;
        int total = list.length();
        // Any album other than All gets at most the capture row.
        if (total > 0 && album.isAll()) {
            Context core = getContext();
            for (int pos = total - 1; pos >= 0; pos--) {
                list.ofModal(pos);
                int type = list.optInt("ctype");
                JsonModal extras = list.asModal("extras");
                if (extras != null) {
                    String path = ChatAlbumFactory.checkCache(core, list, type, true);
                    if (LangUtil.hasLength(path)) {
                        // onReset sets cursor to null; if that happens during the loop, the load
                        // returns null instead of a closed cursor.
                        if (cursor == null) {
                            return null; // 加载被重置后返回null
                        }
                        // Every media row uses id -2, so rows cannot be told apart by id.
                        cursor.addRow(new Object[]{-2L, "file://" + path,
                                type == 1 ? MimeType.JPEG.toString() :
                                        MimeType.MP4.toString(), 0,
                                type == 1 ? 0 : list.optInt("duration")});
                    }
                    // Leaves extras; it runs only when asModal entered them, matching the enter
                    // and leave steps.
                    list.pop();
                }
                list.pop();
            }
        }
        return cursor;
    }

}
