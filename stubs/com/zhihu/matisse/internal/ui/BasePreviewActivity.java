// Stand-in for Matisse (com.zhihu.matisse, the modified copy the app calls): the full-screen preview of media,
// paged, with the check mark, the "original size" toggle, back and apply; it calls the app's album hooks
// (AlbumFactory/AlbumEditor: onCreatePreview, onUpdatePreview, onPlayVideo, onPreviewResult).
package com.zhihu.matisse.internal.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.zhihu.matisse.R;
import com.zhihu.matisse.internal.entity.Item;
import com.zhihu.matisse.internal.entity.SelectionSpec;
import com.zhihu.matisse.internal.model.SelectedItemCollection;
import com.zhihu.matisse.internal.ui.adapter.PreviewPagerAdapter;
import com.zhihu.matisse.internal.ui.widget.CheckRadioView;
import com.zhihu.matisse.internal.ui.widget.CheckView;

public abstract class BasePreviewActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener,
        PreviewPagerAdapter.OnPlayListener {
    public static final String EXTRA_DEFAULT_BUNDLE = "extra_default_bundle";
    public static final String EXTRA_RESULT_BUNDLE = "extra_result_bundle";
    public static final String EXTRA_RESULT_APPLY = "extra_result_apply";
    public static final String EXTRA_RESULT_ORIGINAL_ENABLE = "extra_result_original_enable";
    public static final String CHECK_STATE = "checkState";

    protected final SelectedItemCollection mSelectedCollection = new SelectedItemCollection(this);
    protected SelectionSpec mSpec;
    protected ViewPager mPager;
    protected PreviewPagerAdapter mAdapter;
    protected CheckView mCheckView;
    protected TextView mButtonBack;
    protected TextView mButtonApply;
    protected int mPreviousPos = -1;
    protected boolean mOriginalEnable;

    private LinearLayout mOriginalLayout;
    private CheckRadioView mOriginal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mSpec = SelectionSpec.getInstance();
        // With themeId 0 the activity keeps the theme it already has; Matisse's own preview always
        // calls setTheme with the spec's theme.
        if (mSpec.themeId != 0) setTheme(mSpec.themeId);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_preview);
        setRequestedOrientation(mSpec.orientation);

        Bundle bundle = savedInstanceState != null ? savedInstanceState : getIntent().getBundleExtra(EXTRA_DEFAULT_BUNDLE);
        mSelectedCollection.onCreate(bundle);
        mOriginalEnable = bundle != null ? bundle.getBoolean(CHECK_STATE) : getIntent().getBooleanExtra(CHECK_STATE, false);

        mButtonBack = (TextView) findViewById(R.id.button_back);
        mButtonApply = (TextView) findViewById(R.id.button_apply);
        mCheckView = (CheckView) findViewById(R.id.check_view);
        mOriginalLayout = (LinearLayout) findViewById(R.id.original_layout);
        mOriginal = (CheckRadioView) findViewById(R.id.original);
        mPager = (ViewPager) findViewById(R.id.pager);
        mAdapter = new PreviewPagerAdapter(this);
        mPager.setAdapter(mAdapter);
        mPager.addOnPageChangeListener(this);

        mButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mButtonApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendBackResult(true);
                finish();
            }
        });
        mCheckView.setCountable(mSpec.countable);
        mCheckView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Item item = mAdapter.getMediaItem(mPager.getCurrentItem());
                if (item == null) return;
                if (mSelectedCollection.isSelected(item)) {
                    mSelectedCollection.remove(item);
                } else if (!mSelectedCollection.maxSelectableReached()) {
                    mSelectedCollection.add(item);
                }
                updateCheck(item);
                updateControls();
            }
        });
        mOriginalLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle ignores originalMaxSize here; Matisse's own preview refuses to turn
                // original on, and shows a dialog instead, when a selected image is larger than
                // that limit.
                mOriginalEnable = !mOriginalEnable;
                mOriginal.setChecked(mOriginalEnable);
                if (mSpec.onCheckedListener != null) mSpec.onCheckedListener.onCheck(mOriginalEnable);
            }
        });
        if (mSpec.justPreview) {
            mCheckView.setVisibility(View.GONE);
            mButtonApply.setVisibility(View.GONE);
        }
        if (mSpec.albumFactory != null) mSpec.albumFactory.onCreatePreview(mPager);
        if (mSpec.albumEditor != null) mSpec.albumEditor.onCreatePreview(mPager);
        updateControls();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putAll(mSelectedCollection.getDataWithBundle());
        outState.putBoolean(CHECK_STATE, mOriginalEnable);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        sendBackResult(false);
        super.onBackPressed();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        Item item = mAdapter.getMediaItem(position);
        if (item == null) return;
        updateCheck(item);
        if (mSpec.albumFactory != null) mSpec.albumFactory.onUpdatePreview(mPager, item);
        if (mSpec.albumEditor != null) mSpec.albumEditor.onUpdatePreview(mPager, item);
        mPreviousPos = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /** The app's hooks may play the video; else it plays here. */
    @Override
    public void onPlay(VideoView video, Item item) {
        if (mSpec.albumFactory != null && mSpec.albumFactory.onPlayVideo(video, item)) return;
        if (mSpec.albumEditor != null && mSpec.albumEditor.onPlayVideo(video, item)) return;
        video.setVideoURI(item.uri);
        video.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mSpec.albumEditor != null) mSpec.albumEditor.onPreviewResult(mPager, requestCode, resultCode, data);
    }

    private void updateCheck(Item item) {
        if (mSpec.countable) mCheckView.setCheckedNum(mSelectedCollection.checkedNumOf(item));
        else mCheckView.setChecked(mSelectedCollection.isSelected(item));
        mCheckView.setEnabled(mSelectedCollection.isSelected(item) || !mSelectedCollection.maxSelectableReached());
    }

    private void updateControls() {
        int count = mSelectedCollection.count();
        mButtonApply.setEnabled(count > 0);
        mButtonApply.setText(count == 0 || mSpec.singleSelectionModeEnabled()
                ? getString(R.string.matisse_apply) : getString(R.string.matisse_apply_count, count, mSpec.maxSelectable));
        mOriginalLayout.setVisibility(mSpec.originalable && !mSpec.justPreview ? View.VISIBLE : View.GONE);
        mOriginal.setChecked(mOriginalEnable);
    }

    protected void sendBackResult(boolean apply) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_RESULT_BUNDLE, mSelectedCollection.getDataWithBundle());
        intent.putExtra(EXTRA_RESULT_APPLY, apply);
        intent.putExtra(EXTRA_RESULT_ORIGINAL_ENABLE, mOriginalEnable);
        setResult(RESULT_OK, intent);
    }
}
