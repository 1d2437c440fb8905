// Stand-in for Matisse (com.zhihu.matisse, the modified copy the app calls): the one picker configuration that
// SelectionCreator fills and the picker's activities read, with the app's album hooks (AlbumFactory, AlbumEditor).
package com.zhihu.matisse.internal.entity;

import android.content.pm.ActivityInfo;

import com.zhihu.matisse.listener.OnCheckedListener;
import com.zhihu.matisse.listener.OnSelectedListener;
import com.zhihu.matisse.internal.loader.AlbumEditor;
import com.zhihu.matisse.internal.loader.AlbumFactory;

public final class SelectionSpec {
    private static final SelectionSpec INSTANCE = new SelectionSpec();

    public int themeId;
    public int orientation;
    public boolean countable;
    public int maxSelectable;
    public int gridExpectedSize;
    public float thumbnailScale;
    public boolean originalable;
    public int originalMaxSize;
    public boolean justPreview;
    public OnSelectedListener onSelectedListener;
    public OnCheckedListener onCheckedListener;
    public AlbumFactory albumFactory;
    public AlbumEditor albumEditor;

    private SelectionSpec() {
        reset();
    }

    public static SelectionSpec getInstance() {
        return INSTANCE;
    }

    /** Back to the defaults; the album hooks are told to forget what they hold. */
    public void reset() {
        if (albumFactory != null) albumFactory.reset();
        if (albumEditor != null) albumEditor.reset();
        // themeId starts at 0 here, which BasePreviewActivity takes as "keep the current theme";
        // Matisse's own reset sets its Zhihu style.
        themeId = 0;
        orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        countable = false;
        maxSelectable = 1;
        gridExpectedSize = 0;
        thumbnailScale = 0.5f;
        originalable = false;
        originalMaxSize = Integer.MAX_VALUE;
        justPreview = false;
        onSelectedListener = null;
        onCheckedListener = null;
        albumFactory = null;
        albumEditor = null;
    }

    public boolean singleSelectionModeEnabled() {
        return !countable && maxSelectable == 1;
    }
}
