// Stand-in for Matisse (com.zhihu.matisse, the modified copy the app calls): the preview of one album's media,
// loaded through the app's AlbumFactory and opened at the item given.
package com.zhihu.matisse.internal.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.zhihu.matisse.internal.entity.Album;
import com.zhihu.matisse.internal.entity.Item;

import java.util.ArrayList;
import java.util.List;

public class AlbumPreviewActivity extends BasePreviewActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    public static final String EXTRA_ALBUM = "extra_album";
    public static final String EXTRA_ITEM = "extra_item";

    private boolean mIsAlreadySetPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mSpec.albumFactory != null) getSupportLoaderManager().initLoader(1, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Album album = getIntent().getParcelableExtra(EXTRA_ALBUM);
        return mSpec.albumFactory.newInstance(this, album, false);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (cursor == null || mIsAlreadySetPosition) return;
        List<Item> items = new ArrayList<>();
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            Item item = Item.valueOf(cursor);
            if (item.id != -1) items.add(item); // not the capture row
        }
        mAdapter.addAll(items);
        mIsAlreadySetPosition = true;
        Item selected = getIntent().getParcelableExtra(EXTRA_ITEM);
        // An item that is not found opens the first page here; Matisse's own preview passes
        // indexOf's -1 to the pager unchecked.
        int index = Math.max(0, items.indexOf(selected));
        mPager.setCurrentItem(index, false);
        onPageSelected(index);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
