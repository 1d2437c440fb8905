/*
 * Customizes the library's album preview screen. super.onCreate builds the views, and then the
 * check view gets its own click handler. That handler adds or removes the current item; at the
 * selection limit it either swaps the choice (single mode) or shows a toast. The toolbar is
 * restyled, and a checkbox is added to the "original" row to toggle mOriginalEnable. With the
 * "local_album" extra, the selection controls are hidden and a receiver is registered whose delete
 * callback removes media from the content resolver and from the adapter's list. Private library
 * state is reached by reflection through getField, and onDestroy unregisters both PowerAssistant
 * and the receiver.
 */
package com.elleno.onetalk.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.util.PlusUtil;
import com.elleno.onetalk.util.PowerAssistant;
import com.elleno.social.CommonUtil;
import com.elleno.util.Logger;
import com.elleno.view.WebCoreMock;
import com.zhihu.matisse.internal.entity.Item;
import com.zhihu.matisse.internal.ui.AlbumPreviewActivity;
import com.zhihu.matisse.internal.ui.BasePreviewActivity;
import com.zhihu.matisse.internal.ui.widget.CheckRadioView;
import com.zhihu.matisse.internal.ui.widget.IncapableDialog;
import com.zhihu.matisse.internal.utils.PhotoMetadataUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

public class PlusAlbumPreviewActivity extends AlbumPreviewActivity {

    /**
     * Read once in onCreate; true means browse-and-delete mode without selection controls.
     */
    private boolean isLocal;
    /**
     * Stays null unless local mode registered it; unregisterPlusBroadcast depends on that null
     * check.
     */
    private PlusMatisseActivity.PlusBroadcast mBroadcast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PowerAssistant.addActivity(this);

        this.isLocal = getIntent().getBooleanExtra("local_album", false);

        if(this.isLocal) {
            mCheckView.setVisibility(View.GONE);
            mButtonApply.setVisibility(View.GONE);
            this.registerPlusBroadcast();
        }
        // Installed after super.onCreate, so it takes the place of the handler set during base
        // setup.
        mCheckView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                Item item = mAdapter.getMediaItem(mPager.getCurrentItem());
                if (mSelectedCollection.isSelected(item)) {
                    mSelectedCollection.remove(item);
                    if (mSpec.countable) {
                        // Integer.MIN_VALUE is the value this check view uses for the unchecked
                        // state when numbers are shown.
                        mCheckView.setCheckedNum(Integer.MIN_VALUE);
                    } else {
                        mCheckView.setChecked(false);
                    }
                } else {
                    if (!mSelectedCollection.maxSelectableReached()) {
                        mSelectedCollection.add(item);
                        if (mSpec.countable) {
                            mCheckView.setCheckedNum(mSelectedCollection.checkedNumOf(item));
                        } else {
                            mCheckView.setChecked(true);
                        }
                    } else {
                        // In single mode the limit is one item, so the collection's private set is
                        // cleared and the tapped item added: tapping another photo swaps the
                        // choice. If reflection yields null, the method returns before
                        // updateApplyButton and the listener run.
                        if(mSpec.singleSelectionModeEnabled()) {
                            @SuppressWarnings("unchecked")
                            Set<Item> mItems = (Set<Item>) getField(mSelectedCollection.getClass
                                    (), mSelectedCollection, "mItems");
                            if(mItems == null) {
                                return;
                            }
                            mItems.clear();
                            mSelectedCollection.add(item);
                            mCheckView.setChecked(true);
                        } else {
                            // Stays 0 if the private method cannot be found or invoked, and the
                            // message then shows 0.
                            int currentMaxSelectable = 0;
                            try {
                                Method method = mSelectedCollection.getClass().getDeclaredMethod("currentMaxSelectable");
                                method.setAccessible(true);
                                currentMaxSelectable = (Integer) method.invoke(mSelectedCollection);
                            } catch (Exception e) {
                            }
                            String s;
                            try {
                                // The plurals form is chosen by the count; a missing plurals
                                // resource falls back to the plain format string.
                                s = getResources().getQuantityString(R.plurals.matisse_over_count,
                                        currentMaxSelectable,
                                        currentMaxSelectable);
                            }catch (Resources.NotFoundException | NoClassDefFoundError e) {
                                s = getString(R.string.matisse_over_count, currentMaxSelectable);
                            }
                            CommonUtil.toast(s);
                        }
                    }
                }
                // Runs on every path except the early return above, refreshing the apply label and
                // the original-row state.
                updateApplyButton();
                if (mSpec.onSelectedListener != null) {
                    mSpec.onSelectedListener.onSelected(
                            mSelectedCollection.asListOfUri(), mSelectedCollection.asListOfString());
                }
            }
        });
        mButtonBack.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        mButtonBack.setForeground(null);

        TextView mTvTitle = (TextView) findViewById(R.id.tv_title);
        if(mTvTitle != null) {
            mTvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        }

        mButtonApply.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        mButtonApply.setTextColor(getResources().getColorStateList(R.color.enable_text));
        mButtonApply.setForeground(null);
        View mVwTitle = findViewById(R.id.vw_title);
        mVwTitle.setVisibility(View.GONE);

        final LinearLayout llOriginal = (LinearLayout) findViewById(R.id.original_layout);
        llOriginal.setForeground(null);
        // 16 size units scaled by WebCoreMock; the same helper gives the margin and checkbox sizes
        // below.
        final int p = WebCoreMock.getGlobalSize(16);
        llOriginal.setPadding(p, 0, p, 0);

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) llOriginal.getLayoutParams();
        lp.height = LinearLayout.LayoutParams.MATCH_PARENT;
        llOriginal.setLayoutParams(lp);

        // The row's last child is treated as its label and styled only if it is a TextView.
        View viewById = llOriginal.getChildAt(llOriginal.getChildCount() - 1);
        if(viewById instanceof TextView) {
            TextView childView = (TextView) viewById;
            childView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            LinearLayout.LayoutParams plp = (LinearLayout.LayoutParams) childView.getLayoutParams();
            plp.leftMargin = WebCoreMock.getGlobalSize(8);
            childView.setLayoutParams(plp);
        }

        // Not clickable, so taps fall through to the row's listener, which flips the state and
        // mirrors it here; added at index 1, after the row's first child.
        final CheckBox originalBox = new CheckBox(llOriginal.getContext());
        originalBox.setBackgroundResource(R.drawable.check_box_bg);
        originalBox.setButtonDrawable(null);
        originalBox.setClickable(false);
        originalBox.setChecked(mOriginalEnable);
        final int h = WebCoreMock.getGlobalSize(22);
        LinearLayout.LayoutParams lpc = new LinearLayout.LayoutParams(h, h);
        lpc.gravity = Gravity.CENTER_VERTICAL;
        llOriginal.addView(originalBox, 1, lpc);
        llOriginal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: originalMaxSize 10 with selected images of 12 MB and 15 MB gives count
                // 2, so the dialog shows 2 and the state stays unchanged.
                int count = countOverMaxSize();
                if (count > 0) {
                    IncapableDialog incapableDialog = IncapableDialog.newInstance("",
                            getString(R.string.matisse_over_original_count,
                                    count, mSpec.originalMaxSize));
                    incapableDialog.show(getSupportFragmentManager(),
                            IncapableDialog.class.getName());
                } else {
                    mOriginalEnable = !mOriginalEnable;
                    originalBox.setChecked(mOriginalEnable);
                    if (mSpec.onCheckedListener != null) {
                        mSpec.onCheckedListener.onCheck(mOriginalEnable);
                    }
                }
            }
        });
    }

    /**
     * Called only in local mode; listens for the save and delete actions.
     */
    private void registerPlusBroadcast() {
        mBroadcast = new PlusMatisseActivity.PlusBroadcast();
        mBroadcast.setCallback(new PlusMatisseActivity.PlusBroadcast.Callback() {
            @Override
            public void onDelete(Item item) {
                try {
                    // The media-store row is deleted first; if this throws, the list is left
                    // untouched and the error is logged.
                    getContentResolver().delete(item.getContentUri(), null, null);

                    // The adapter's private list is changed in place, so notifyDataSetChanged sees
                    // the removal.
                    Field f =  mAdapter.getClass().getDeclaredField("mItems");
                    f.setAccessible(true);
                    @SuppressWarnings("unchecked")
                    List<Item> mItems = (List<Item>) f.get(mAdapter);
                    int i = mItems.indexOf(item);
                    // Picks the page to show after removal. With 5 items, deleting index 4 gives 3
                    // (the new last item), and deleting index 2 gives 2 (the next item slides in).
                    // Deleting the only item gives -1, and an item not found also ends negative;
                    // both finish the screen.
                    i = i >= mItems.size() - 1 ? mItems.size() - 2 : i;
                    mItems.remove(item);
                    if (i >= 0) {
                        // Pages shifted after the removal, so the inherited previous-page index is
                        // reset.
                        mPreviousPos = -1;
                        mAdapter.notifyDataSetChanged();
                        // 更新预览列表
                        if(mSpec.albumEditor != null) {
                            mSpec.albumEditor.onUpdatePreview(mPager, mAdapter.getMediaItem(i));
                        }
                    } else {
                        PlusAlbumPreviewActivity.this.finish();
                    }
                    // Sent whether the preview stays open or finishes.
                    Intent intent = new Intent("com.elleno.onetalk.ACTION_REFRESH_MEDIA");
                    sendBroadcast(intent);
                } catch (Exception e) {
                    Logger.c("delete media error", e);
                }
            }

            @Override
            public void onRefresh() {
            }
        });
        IntentFilter filter = new IntentFilter("com.elleno.onetalk.ACTION_SAVE_MEDIA");
        filter.addAction("com.elleno.onetalk.ACTION_DELETE_MEDIA");
        // API 33+ takes an export flag; RECEIVER_NOT_EXPORTED restricts delivery to broadcasts
        // from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mBroadcast, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mBroadcast, filter);
        }
    }
    public void unregisterPlusBroadcast() {
        if(mBroadcast != null) {
            unregisterReceiver(mBroadcast);
        }
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        // Keeps the check view enabled in single mode after each page change, so the swap branch
        // stays reachable at the limit.
        if (mSpec.singleSelectionModeEnabled()) {
            mCheckView.setEnabled(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After the editor returns OK, each selected item takes the content uri of the adapter
        // item with the same id; selected items with no match keep their uri.
        if(mSpec.albumEditor != null && resultCode == Activity.RESULT_OK) {
            @SuppressWarnings("unchecked")
            Set<Item> mItems = (Set<Item>) getField(mSelectedCollection.getClass
                    (), mSelectedCollection, "mItems");
            for(Item item : mItems) {
                for(int i = 0; i < mAdapter.getCount(); i++) {
                    Item item2 = mAdapter.getMediaItem(i);
                    if(item.id == item2.id) {
                        item.uri = item2.getContentUri();
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Key events first go to the activity returned by CoreActivity.getActivity(-1); the
        // handler's result is ignored and normal dispatch always follows.
        CoreActivity ca = CoreActivity.getActivity(-1);
        PlusUtil.handleFcKeyEvent(ca, event);
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PowerAssistant.removeActivity(this);
        this.unregisterPlusBroadcast();
    }

    /**
     * Example: 0 selected disables apply; 1 in single mode shows the plain label; 3 with
     * maxSelectable 9 shows the count format with 3 and 9.
     */
    private void updateApplyButton() {
        int selectedCount = mSelectedCollection.count();
        if (selectedCount == 0) {
            mButtonApply.setText(R.string.matisse_apply);
            mButtonApply.setEnabled(false);
        } else if (selectedCount == 1 && mSpec.singleSelectionModeEnabled()) {
            mButtonApply.setText(R.string.matisse_apply);
            mButtonApply.setEnabled(true);
        } else {
            mButtonApply.setEnabled(true);
            mButtonApply.setText(getString(R.string.matisse_apply_count, selectedCount,
                    mSpec.maxSelectable));
        }


        // The base class's private row is read by reflection, since it is not reachable from this
        // subclass.
        LinearLayout mOriginalLayout = (LinearLayout) getField(BasePreviewActivity.class, this, "mOriginalLayout");
        // 原图
        if (mSpec.originalable) {
            mOriginalLayout.setVisibility(View.VISIBLE);
            updateOriginalState();
        } else {
            mOriginalLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Syncs the base class's radio view with mOriginalEnable, colouring it white when off.
     */
    private void updateOriginalState() {
        CheckRadioView mOriginal = (CheckRadioView) getField(BasePreviewActivity.class, this, "mOriginal");
        mOriginal.setChecked(mOriginalEnable);
        if (!mOriginalEnable) {
            mOriginal.setColor(Color.WHITE);
        }

        // If original is on while any selected image is oversize, the dialog is shown and original
        // is turned off in both the view and the flag.
        if (countOverMaxSize() > 0) {

            if (mOriginalEnable) {
                IncapableDialog incapableDialog = IncapableDialog.newInstance("",
                        getString(R.string.matisse_over_original_size,
                                mSpec.originalMaxSize));
                incapableDialog.show(getSupportFragmentManager(),
                        IncapableDialog.class.getName());

                mOriginal.setChecked(false);
                mOriginal.setColor(Color.WHITE);
                mOriginalEnable = false;
            }
        }
    }

    /**
     * Counts only images; videos are never compared with the limit.
     */
    private int countOverMaxSize() {
        int count = 0;
        int selectedCount = mSelectedCollection.count();
        for (int i = 0; i < selectedCount; i++) {
            Item item = mSelectedCollection.asList().get(i);
            if (item.isImage()) {
                // item.size is converted to megabytes before comparing with originalMaxSize.
                float size = PhotoMetadataUtils.getSizeInMB(item.size);
                if (size > mSpec.originalMaxSize) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Returns null on any failure, so callers must handle a missing field or a failed read.
     */
    private static Object getField(Class<?> clazz, Object target, String name) {
        try {
            Field field = clazz.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (Exception e) {
            return null;
        }
    }
}
