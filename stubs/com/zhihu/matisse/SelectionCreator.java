// Stand-in for Matisse (com.zhihu.matisse, the modified copy the app calls): fills the picker configuration and
// starts the picker (forResult) or the preview of one album at one item (forPreview).
package com.zhihu.matisse;

import android.app.Activity;
import android.content.Intent;

import com.zhihu.matisse.internal.entity.Album;
import com.zhihu.matisse.internal.entity.Item;
import com.zhihu.matisse.internal.entity.SelectionSpec;
import com.zhihu.matisse.internal.loader.AlbumEditor;
import com.zhihu.matisse.internal.loader.AlbumFactory;
import com.zhihu.matisse.internal.ui.AlbumPreviewActivity;
import com.zhihu.matisse.ui.MatisseActivity;

import java.util.Set;

public final class SelectionCreator {
    private final Matisse mMatisse;
    private final SelectionSpec mSpec;

    /**
     * The MIME types are dropped here, and the exclusivity flag never reaches this constructor, so
     * the picker does not filter by type; Matisse's own SelectionCreator stores both in the spec.
     */
    SelectionCreator(Matisse matisse, Set<MimeType> mimeTypes) {
        mMatisse = matisse;
        mSpec = SelectionSpec.getInstance();
        mSpec.reset();
    }

    public SelectionCreator theme(int themeId) {
        mSpec.themeId = themeId;
        return this;
    }

    public SelectionCreator countable(boolean countable) {
        mSpec.countable = countable;
        return this;
    }

    public SelectionCreator maxSelectable(int maxSelectable) {
        if (maxSelectable < 1) throw new IllegalArgumentException("maxSelectable must be greater than or equal to one");
        mSpec.maxSelectable = maxSelectable;
        return this;
    }

    public SelectionCreator originalEnable(boolean enable) {
        mSpec.originalable = enable;
        return this;
    }

    public SelectionCreator gridExpectedSize(int size) {
        mSpec.gridExpectedSize = size;
        return this;
    }

    public SelectionCreator restrictOrientation(int orientation) {
        mSpec.orientation = orientation;
        return this;
    }

    public SelectionCreator thumbnailScale(float scale) {
        if (scale <= 0f || scale > 1f) throw new IllegalArgumentException("Thumbnail scale must be between (0.0, 1.0]");
        mSpec.thumbnailScale = scale;
        return this;
    }

    /** Where the albums and their media come from, and the hooks of the picker's pages. */
    public SelectionCreator albumFactory(AlbumFactory factory) {
        mSpec.albumFactory = factory;
        return this;
    }

    /** Hooks that edit the media in the preview. */
    public SelectionCreator albumEditor(AlbumEditor editor) {
        mSpec.albumEditor = editor;
        return this;
    }

    /** Browse only: no check marks and no apply. */
    public SelectionCreator justPreview(boolean justPreview) {
        mSpec.justPreview = justPreview;
        return this;
    }

    public void forResult(int requestCode) {
        Activity activity = mMatisse.getActivity();
        if (activity == null) return;
        activity.startActivityForResult(new Intent(activity, MatisseActivity.class), requestCode);
    }

    public void forPreview(int requestCode, Album album, Item item) {
        Activity activity = mMatisse.getActivity();
        if (activity == null) return;
        Intent intent = new Intent(activity, AlbumPreviewActivity.class);
        intent.putExtra(AlbumPreviewActivity.EXTRA_ALBUM, album);
        intent.putExtra(AlbumPreviewActivity.EXTRA_ITEM, item);
        activity.startActivityForResult(intent, requestCode);
    }
}
