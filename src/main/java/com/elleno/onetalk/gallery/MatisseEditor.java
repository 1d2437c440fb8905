/*
 * Adds an edit button to the Matisse preview screen and swaps edited images into both the preview
 * and the final selection. onUpdatePreview tracks the item on screen and shows the button only for
 * images. A click resolves the item's file and starts the image editor with an output under the
 * "editor/" cache folder. On an OK result with an existing output, onPreviewResult replaces the
 * item in the pager adapter and records the new item by id. onUpdateMedia later copies those
 * recorded values into matching items, and reset() clears the current item and the map.
 */
package com.elleno.onetalk.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.elleno.app.CoreActivity;
import com.elleno.charles.R;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.social.CommonUtil;
import com.elleno.util.AppUtil;
import com.zhihu.matisse.internal.entity.Item;
import com.zhihu.matisse.internal.entity.SelectionSpec;
import com.zhihu.matisse.internal.loader.AlbumEditor;
import com.zhihu.matisse.internal.ui.adapter.PreviewPagerAdapter;

import java.io.File;
import java.util.HashMap;

public class MatisseEditor implements AlbumEditor {

	/**
	 * Holds the output path of a pending edit. It is set on each click and cleared after a handled
	 * OK result.
	 */
	private String mEditPath;
	/**
	 * Keyed by item id. The replacement keeps the original id, so the lookups in onUpdateMedia
	 * find it.
	 */
	private HashMap<Long,Item> mChanged;
	private Item mCurItem;

	@Override
	public void onCreatePreview(View pager) {
		RelativeLayout parent = (RelativeLayout) pager.getParent();
		Context context = pager.getContext();
		ViewGroup bottomToolbar = (ViewGroup) parent.findViewById(R.id.bottom_toolbar);

		TextView bEdit = new TextView(context);
		bEdit.setText("编辑"); bEdit.setId(com.elleno.onetalk.app.R.id.tv_edit);
		bEdit.setTextSize(16); bEdit.setTextColor(0xFFFFFFFF);
		// Six density-independent units converted to pixels, e.g. 18 px at density 3.
		int cPadding = (int)(6 * CoreActivity.DEVICE_DENSITY);
		bEdit.setPadding(cPadding, cPadding, cPadding, cPadding);
		bEdit.setVisibility(View.INVISIBLE);
		bEdit.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
			if (mCurItem == null) return;
			try {
				Activity main = (Activity) v.getContext();
				String path = AppUtil.getAbsolutePath(main, mCurItem.uri);
				if (path == null) return;
				// The output reuses the source file name, e.g. ".../a.jpg" goes to cache
				// "editor/a.jpg". Two same-named files from different folders therefore share one
				// output path.
				int pos = path.lastIndexOf('/') + 1;
				mEditPath = AssistUtil.getCachePath(main, "editor/" + path.substring(pos));
				ImageEditor.launch(main, path, mEditPath);
			}
			catch (Exception err) { CommonUtil.toast(com.elleno.onetalk.app.R.string.error_opening); }
		}});
		FrameLayout.LayoutParams params;
		// When the original-size option is on, the button is left-aligned with a 64-unit margin.
		// Otherwise it is centred.
		if (SelectionSpec.getInstance().originalable) {
			params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
					Gravity.CENTER_VERTICAL);
			params.leftMargin = (int)(64 * CoreActivity.DEVICE_DENSITY);
		}
		else params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
		bottomToolbar.addView(bEdit, params);
	}

	@Override
	public void onUpdatePreview(View pager, Item item) {
		mCurItem = item;
		View bEdit = ((View) pager.getParent()).findViewById(com.elleno.onetalk.app.R.id.tv_edit);
		// Visibility is changed only when it differs, so a swipe between two images does not touch
		// the view.
		if (item.isImage()) {
			if (bEdit.getVisibility() != View.VISIBLE) bEdit.setVisibility(View.VISIBLE);
		}
		else { if(bEdit.getVisibility() == View.VISIBLE) bEdit.setVisibility(View.INVISIBLE); }
	}

	@Override
	public void onPreviewResult(View pager, int requestCode, int resultCode, Intent data) {
		// A non-OK result returns here and keeps mEditPath until the next click overwrites it.
		if (resultCode != Activity.RESULT_OK) return;
		if(mCurItem == null || mEditPath == null) return;
		if (new File(mEditPath).exists()) {
			PreviewPagerAdapter adapter = (PreviewPagerAdapter) ((ViewPager) pager).getAdapter();
			// The replacement keeps mCurItem's id, is typed JPEG, and has zero size and duration.
			final Item newItem = new Item(mCurItem.id, "file://" + mEditPath, "image/jpeg", 0, 0);
			adapter.updateItem(mCurItem, newItem);
			if (mChanged == null) mChanged = new HashMap<>();
			mChanged.put(newItem.id, newItem);
		}
		mEditPath = null;
	}

	@Override
	public void onUpdateMedia(Item item) {
		if(mChanged == null) return;
		Item newItem = mChanged.get(item.id);
		if(newItem == null) return;
		// The fields are copied in place, so the caller's item object now refers to the edited
		// file.
		item.id = newItem.id;
		item.uri = newItem.uri;
		item.size = newItem.size;
		item.duration = newItem.duration;
	}

	@Override
	public boolean onPlayVideo(View pager, Item item) {
		// The pager must be a VideoView here. The item's URI is played in it directly.
		VideoView video = (VideoView) pager;
		video.setVideoURI(item.uri); video.start();
		return true;
	}

	@Override
	public void reset() {
		mCurItem = null;
		if(mChanged != null) { mChanged.clear(); mChanged = null; }
	}
}
