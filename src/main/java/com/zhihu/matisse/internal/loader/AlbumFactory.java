package com.zhihu.matisse.internal.loader;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.v4.content.Loader;
import android.view.View;

import com.zhihu.matisse.internal.entity.Album;
import com.zhihu.matisse.internal.entity.Item;

/**
 * Supplies the cursor loaders and list-view hooks for the album screen; reset clears whatever the
 * newInstance calls configured.
 */
public interface AlbumFactory {

    /**
     * Projection for album rows, with the bucket id and name identifying each album.
     */
    String[] ALBUM_COLUMNS = {
            "_id", "bucket_id", "bucket_display_name", "_data", "count"};
    /**
     * Projection for media rows inside one album.
     */
    String[] ALBUM_MEDIA_COLUMNS = {
            "_id",
            "_display_name",
            "mime_type",
            "_size",
            "duration"};
    /**
     * Names the same "count" column listed last in ALBUM_COLUMNS.
     */
    String COLUMN_COUNT = "count";

    /**
     * Callback when creates {@link Loader}
     */
    Loader<Cursor> newInstance(@NonNull Context context);

    /**
     * Callback when creates {@link Loader}
     */
    Loader<Cursor> newInstance(@NonNull Context context, Album album, boolean capture);

    /**
     * Callback when changing the data in the search list preview.
     *
     * @param recyclerView Preview list view.
     * */
    void onCreatePreview(View recyclerView);

    /**
     * Callback when updating data in selected preview.
     *
     * @param recyclerView Selected list view.
     * */
    void onCreateMatisse(View recyclerView);

    /**
     * Callback when the item is clicked.
     *
     * @param holder List item holder.
     * @param item   List item data.
     * @return true if intercept the click event.
     * */
    boolean onPlayVideo(View holder, Item item);

    /**
     * Callback when the item is checked or unchecked.
     *
     * @param holder List item holder.
     * @param item   List item data.
     */
    void onUpdatePreview(View holder, Item item);

    /**
     * Reset configuration about creating new instance {@link Loader}.
     */
    void reset();

}
