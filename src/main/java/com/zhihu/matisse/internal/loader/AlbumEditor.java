package com.zhihu.matisse.internal.loader;

import android.content.Intent;
import android.view.View;

import com.zhihu.matisse.internal.entity.Item;

/**
 * 改为用户自定义拓展 修改 Album 界面
 */
public interface AlbumEditor {

    /**
     * Callback when updating data in searching preview.
     *
     * @param recyclerView Preview list view.
     */
    void onCreatePreview(View recyclerView);

    /**
     * Callback when the item is clicked.
     *
     * @param holder List item holder.
     * @param item   List item data.
     * @return true if intercept the click event.
     */
    boolean onPlayVideo(View holder, Item item);

    /**
     * Callback when the item is checked or unchecked.
     *
     * @param holder List item holder.
     * @param item   List item data.
     * */
    void onUpdatePreview(View holder, Item item);

    /**
     * Callback when selected item is changed.
     *
     * @param item list item data.
     * */
    void onUpdateMedia(Item item);

    /**
     * Callback when the preview result is back.
     *
     * @param holder List item holder.
     * @param requestCode same as {@link android.app.Activity#onActivityResult(int, int, Intent)}'s requestCode param
     * @param resultCode same as {@link android.app.Activity#onActivityResult(int, int, Intent)}'s resultCode param
     * @param data same as {@link android.app.Activity#onActivityResult(int, int, Intent)}'s data param
     * */
    void onPreviewResult(View holder, int requestCode, int resultCode, Intent data);

    /**
     * Reset configuration about searching preview state.
     * */
    void reset();

}
