// Stand-in for Matisse (com.zhihu.matisse, the modified copy the app calls): the picker, a grid of the media of
// the first album the app's AlbumFactory gives, with check marks, preview, the "original size" toggle and apply.
// The result carries the picked uris and file paths.
package com.zhihu.matisse.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zhihu.matisse.R;
import com.zhihu.matisse.internal.entity.Album;
import com.zhihu.matisse.internal.entity.Item;
import com.zhihu.matisse.internal.entity.SelectionSpec;
import com.zhihu.matisse.internal.model.SelectedItemCollection;
import com.zhihu.matisse.internal.ui.AlbumPreviewActivity;
import com.zhihu.matisse.internal.ui.BasePreviewActivity;
import com.zhihu.matisse.internal.ui.SelectedPreviewActivity;
import com.zhihu.matisse.internal.ui.widget.CheckRadioView;
import com.zhihu.matisse.internal.ui.widget.CheckView;

import java.util.ArrayList;
import java.util.List;

public class MatisseActivity extends AppCompatActivity {
    public static final String EXTRA_RESULT_SELECTION = "extra_result_selection";
    public static final String EXTRA_RESULT_SELECTION_PATH = "extra_result_selection_path";
    public static final String EXTRA_RESULT_ORIGINAL_ENABLE = "extra_result_original_enable";
    private static final int REQUEST_CODE_PREVIEW = 23;
    private static final int ALBUM_LOADER = 1, MEDIA_LOADER = 2;

    private final SelectedItemCollection mSelectedCollection = new SelectedItemCollection(this);
    private final List<Item> mItems = new ArrayList<>();
    private SelectionSpec mSpec;
    private Album mAlbum;
    private GridAdapter mAdapter;
    private TextView mButtonPreview, mButtonApply, mAlbumName;
    private View mOriginalLayout;
    private CheckRadioView mOriginal;
    private boolean mOriginalEnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mSpec = SelectionSpec.getInstance();
        if (mSpec.themeId != 0) setTheme(mSpec.themeId);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_matisse);
        setRequestedOrientation(mSpec.orientation);
        mSelectedCollection.onCreate(savedInstanceState);
        if (savedInstanceState != null) mOriginalEnable = savedInstanceState.getBoolean(BasePreviewActivity.CHECK_STATE);

        mAlbumName = (TextView) findViewById(R.id.selected_album);
        mButtonPreview = (TextView) findViewById(R.id.button_preview);
        mButtonApply = (TextView) findViewById(R.id.button_apply);
        mOriginalLayout = findViewById(R.id.original_layout);
        mOriginal = (CheckRadioView) findViewById(R.id.original);
        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mButtonPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MatisseActivity.this, SelectedPreviewActivity.class);
                intent.putExtra(BasePreviewActivity.EXTRA_DEFAULT_BUNDLE, defaultBundle());
                startActivityForResult(intent, REQUEST_CODE_PREVIEW);
            }
        });
        mButtonApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendResult();
            }
        });
        mOriginalLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle turns on here without checking the spec's size limit for originals,
                // whereas Matisse refuses and shows an IncapableDialog when a picked item is too
                // large.
                mOriginalEnable = !mOriginalEnable;
                mOriginal.setChecked(mOriginalEnable);
                if (mSpec.onCheckedListener != null) mSpec.onCheckedListener.onCheck(mOriginalEnable);
            }
        });

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        int width = getResources().getDisplayMetrics().widthPixels;
        int span = mSpec.gridExpectedSize > 0 ? Math.max(1, Math.round(width / (float) mSpec.gridExpectedSize)) : 3;
        recyclerView.setLayoutManager(new GridLayoutManager(this, span));
        mAdapter = new GridAdapter(width / span);
        recyclerView.setAdapter(mAdapter);
        if (mSpec.albumFactory != null) mSpec.albumFactory.onCreateMatisse(recyclerView);
        updateBottomToolbar();
        if (mSpec.albumFactory != null) getSupportLoaderManager().initLoader(ALBUM_LOADER, null, mAlbumCallbacks);
    }

    /** Loads the albums and their media again (the media store changed). */
    protected void reload() {
        if (mSpec.albumFactory != null) getSupportLoaderManager().restartLoader(ALBUM_LOADER, null, mAlbumCallbacks);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putAll(mSelectedCollection.getDataWithBundle());
        outState.putBoolean(BasePreviewActivity.CHECK_STATE, mOriginalEnable);
    }

    private Bundle defaultBundle() {
        Bundle bundle = mSelectedCollection.getDataWithBundle();
        bundle.putBoolean(BasePreviewActivity.CHECK_STATE, mOriginalEnable);
        return bundle;
    }

    private final LoaderManager.LoaderCallbacks<Cursor> mAlbumCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return mSpec.albumFactory.newInstance(MatisseActivity.this);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            if (cursor != null && cursor.moveToFirst()) mAlbum = Album.valueOf(cursor);
            else mAlbum = new Album(Album.ALBUM_ID_ALL, null, "All", 0);
            mAlbumName.setText(mAlbum.getDisplayName());
            getSupportLoaderManager().restartLoader(MEDIA_LOADER, null, mMediaCallbacks);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    };

    private final LoaderManager.LoaderCallbacks<Cursor> mMediaCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return mSpec.albumFactory.newInstance(MatisseActivity.this, mAlbum, false);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            mItems.clear();
            if (cursor != null) {
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    Item item = Item.valueOf(cursor);
                    if (item.id != -1) mItems.add(item); // not the capture row
                }
            }
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CODE_PREVIEW || resultCode != Activity.RESULT_OK || data == null) return;
        Bundle bundle = data.getBundleExtra(BasePreviewActivity.EXTRA_RESULT_BUNDLE);
        mSelectedCollection.onCreate(bundle);
        mOriginalEnable = data.getBooleanExtra(BasePreviewActivity.EXTRA_RESULT_ORIGINAL_ENABLE, false);
        if (data.getBooleanExtra(BasePreviewActivity.EXTRA_RESULT_APPLY, false)) {
            sendResult();
        } else {
            mAdapter.notifyDataSetChanged();
            updateBottomToolbar();
        }
    }

    private void sendResult() {
        if (mSpec.albumEditor != null) {
            for (Item item : mSelectedCollection.asList()) mSpec.albumEditor.onUpdateMedia(item);
        }
        Intent result = new Intent();
        result.putParcelableArrayListExtra(EXTRA_RESULT_SELECTION, new ArrayList<>(mSelectedCollection.asListOfUri()));
        result.putStringArrayListExtra(EXTRA_RESULT_SELECTION_PATH, new ArrayList<>(mSelectedCollection.asListOfString()));
        result.putExtra(EXTRA_RESULT_ORIGINAL_ENABLE, mOriginalEnable);
        setResult(RESULT_OK, result);
        finish();
    }

    private void updateBottomToolbar() {
        int count = mSelectedCollection.count();
        boolean pick = !mSpec.justPreview;
        mButtonPreview.setVisibility(pick ? View.VISIBLE : View.GONE);
        mButtonApply.setVisibility(pick ? View.VISIBLE : View.GONE);
        mButtonPreview.setEnabled(count > 0);
        mButtonApply.setEnabled(count > 0);
        mButtonApply.setText(count == 0 || mSpec.singleSelectionModeEnabled()
                ? getString(R.string.matisse_apply) : getString(R.string.matisse_apply_count, count, mSpec.maxSelectable));
        mOriginalLayout.setVisibility(pick && mSpec.originalable ? View.VISIBLE : View.GONE);
        mOriginal.setChecked(mOriginalEnable);
    }

    private void onCheck(Item item) {
        if (mSelectedCollection.isSelected(item)) {
            mSelectedCollection.remove(item);
        } else if (!mSelectedCollection.maxSelectableReached()) {
            mSelectedCollection.add(item);
        } else if (mSpec.singleSelectionModeEnabled()) {
            mSelectedCollection.onCreate(null);
            mSelectedCollection.add(item);
        }
        if (mSpec.onSelectedListener != null) {
            mSpec.onSelectedListener.onSelected(mSelectedCollection.asListOfUri(), mSelectedCollection.asListOfString());
        }
        mAdapter.notifyDataSetChanged();
        updateBottomToolbar();
    }

    private void onOpen(Item item) {
        Intent intent = new Intent(this, AlbumPreviewActivity.class);
        intent.putExtra(AlbumPreviewActivity.EXTRA_ALBUM, mAlbum);
        intent.putExtra(AlbumPreviewActivity.EXTRA_ITEM, item);
        intent.putExtra(BasePreviewActivity.EXTRA_DEFAULT_BUNDLE, defaultBundle());
        startActivityForResult(intent, REQUEST_CODE_PREVIEW);
    }

    private class GridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int mSize;

        GridAdapter(int size) {
            mSize = size;
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            FrameLayout cell = new FrameLayout(parent.getContext());
            cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mSize));
            ImageView thumbnail = new ImageView(parent.getContext());
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cell.addView(thumbnail, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            int mark = mSize / 4;
            CheckView check = new CheckView(parent.getContext());
            check.setCountable(mSpec.countable);
            cell.addView(check, new FrameLayout.LayoutParams(mark, mark, Gravity.TOP | Gravity.END));
            if (mSpec.justPreview) check.setVisibility(View.GONE);
            return new RecyclerView.ViewHolder(cell) {
            };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            final Item item = mItems.get(position);
            FrameLayout cell = (FrameLayout) holder.itemView;
            ImageView thumbnail = (ImageView) cell.getChildAt(0);
            CheckView check = (CheckView) cell.getChildAt(1);
            int size = Math.max(1, (int) (mSize * mSpec.thumbnailScale));
            Glide.with(MatisseActivity.this).load(item.uri).asBitmap().override(size, size).centerCrop().into(thumbnail);
            if (mSpec.countable) check.setCheckedNum(mSelectedCollection.checkedNumOf(item));
            else check.setChecked(mSelectedCollection.isSelected(item));
            check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCheck(item);
                }
            });
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onOpen(item);
                }
            });
        }
    }
}
