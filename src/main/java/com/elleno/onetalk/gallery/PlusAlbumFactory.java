/*
 * Supplies the gallery picker with two cursor loaders: one row per media bucket for the album
 * list, and a flat list of every image and video for any album. The remaining picker hooks do
 * nothing, and onPlayVideo returns false.
 */
package com.elleno.onetalk.gallery;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.Loader;
import android.view.View;

import com.zhihu.matisse.internal.entity.Album;
import com.zhihu.matisse.internal.entity.Item;
import com.zhihu.matisse.internal.loader.AlbumFactory;

/**
 * 加载所有图片和视频
 */
public class PlusAlbumFactory implements AlbumFactory {
    @Override
    public Loader<Cursor> newInstance(Context context) {
        return new PlusAlbumLoader(context);
    }

    @Override
    public Loader<Cursor> newInstance(Context context, Album album, boolean hasInFilterPath) {
        // The album and hasInFilterPath arguments are ignored, so every album gets the same query
        // across all buckets.
        return new PlusAlbumMediaLoader(context);
    }

    @Override
    public void reset() {

    }

    @Override
    public void onCreateMatisse(View root) {

    }

    @Override
    public void onCreatePreview(View root) {

    }

    @Override
    public void onUpdatePreview(View layout, Item current) {

    }

    @Override
    public boolean onPlayVideo(View layout, Item item) {
        return false;
    }
}
