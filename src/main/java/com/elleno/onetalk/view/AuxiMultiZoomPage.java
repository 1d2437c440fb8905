/*
 * Shows a swipeable, zoomable gallery of images given as URLs, each read from a local cache file.
 * onLoad maps every URL to its cache path and starts a background download for each file not yet
 * present. Until a download ends, the pager shows a "下载中" placeholder for that image;
 * onCompleteDownload then tells the adapter to rebuild its pages. The back, save and more buttons
 * are handled in onClick, and destroy detaches the pager and drops the activity.
 */
package com.elleno.onetalk.view;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.CdnDownloadTask;
import com.elleno.onetalk.util.CdnUploadTask;
import com.elleno.social.CommonUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskSafeRef;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.CoreFree;
import com.elleno.view.ImageZoomView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class AuxiMultiZoomPage implements AuxiPort, CoreFree, View.OnTouchListener, View.OnClickListener {
	private CoreActivity main;
	/**
	 * One cache path per URL in URL order, so pager position i shows the i-th URL.
	 */
	private List<String> imagePaths = new ArrayList<String>();
	private TextView tipView;
	private ImageAdapter imageAdapter;
	private ViewPager viewPager;
	private String entry;

	@Override
	public View onLoad(Object a, int w, int h, JsonModal param) {
		CoreModal cm = new CoreModal(a);
		main = cm.getMain();
		AuxiLayout pl = (AuxiLayout) cm.getScaledLayout(R.layout.auxi_zoom_view);
		pl.setAgency(this);
		pl.setOnTouchListener(this);
		pl.findViewById(R.id.zoom_back).setOnClickListener(this);
		View save = pl.findViewById(R.id.zoom_save);
		save.setOnClickListener(this);
		tipView = (TextView) pl.findViewById(R.id.zoom_text);
		imagePaths.clear();
		JSONArray urls = param.optJsonArray("urls");
		for (int i = 0; i < urls.length(); i++) {
			String url = urls.optString(i);
			if (url == null)
				continue;
			String path = CdnUploadTask.getCachePath(main, url);
			imagePaths.add(path);
			if (!new File(path).exists())
				download(url);
		}
		if (param.optBoolean("notSaved")) {
			save.setOnClickListener(null);
			save.setVisibility(View.GONE);
		}
		entry = param.optString("entry");
		// A non-null entry shows the more button, and onClick passes the entry to setFreePost
		// before closing.
		if (entry != null) {
			View more = pl.findViewById(R.id.zoom_more);
			more.setVisibility(View.VISIBLE);
			more.setOnClickListener(this);
		}
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		viewPager = new ViewPager(main);
		// Index 0 puts the pager beneath the buttons and text already in the layout.
		pl.addView(viewPager, 0, lp);
		int p1 = cm.getScaledSize(40), p2 = cm.getScaledSize(0);
		viewPager.setPadding(p2, p1, p2, p1);
		viewPager.setCurrentItem(0);
		imageAdapter = new ImageAdapter();
		viewPager.setAdapter(imageAdapter);
		return pl;
	}

	class ImageAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return imagePaths.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The page type depends on whether the cache file exists now: a zoom view, left empty
			// if decoding returns null, or a text placeholder.
			String path = imagePaths.get(position);
			if (new File(path).exists()) {
				ImageZoomView imageView = new ImageZoomView(main);
				Bitmap bmp = AssistUtil.decodeBigBitmap(path);
				if (bmp != null)
					imageView.setImage(bmp);
				container.addView(imageView);
				return imageView;
			} else {
				TextView tip = new TextView(main);
				tip.setText("下载中");
				tip.setTextColor(Color.parseColor("#FFFFFF"));
				DisplayMetrics dm = main.getResources().getDisplayMetrics();
				// setTextSize reads this value as sp after it has already been scaled by density
				// here, so at density 2.0 the value is 20.
				int size = (int) (10 * dm.density + 0.5f);
				tip.setTextSize(size);
				tip.setGravity(Gravity.CENTER);
				container.addView(tip);
				return tip;
			}
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged, which is
			// how a finished download replaces its placeholder.
			return POSITION_NONE;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.zoom_back:
			main.finish();
			break;
		case R.id.zoom_save:
			String path = imagePaths.get(viewPager.getCurrentItem());
			if (path != null)
				copy();
			break;
		case R.id.zoom_more:
			main.setFreePost(true, null, entry);
			main.finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void destroy() {
		main = null;
		if (viewPager != null) {
			// The pager is removed through the tip text's parent, which must be the layout it was
			// added to in onLoad.
			ViewGroup p = (ViewGroup) tipView.getParent();
			p.removeView(viewPager);
			viewPager = null;
		}
	}

	private void copy() {
		int index = viewPager.getCurrentItem();
		String path = imagePaths.get(index);
		File tmp = new File(path);
		if (!tmp.exists()) {
			CommonUtil.toast("图片无法找到");
			return;
		}
		AuxiZoomPage.copy(main, tmp, 0);
	}

	private void download(String url) {
		// The names and parameter types given here must match onStartDownload and
		// onCompleteDownload below.
		TaskSafeRef task = new TaskSafeRef(this,
				"onStartDownload", new Class<?>[] { String.class }, new Object[] { url },
				"onCompleteDownload", new Class<?>[] { File.class });
		TaskDispatcher.push(task);
	}

	public Object[] onStartDownload(String url) {
		File file = CdnDownloadTask.download(main, url);
		// Yields null once destroy has cleared main.
		return main != null ? new Object[] { file } : null;
	}
	public void onCompleteDownload(File file) {
		// A null file is treated as a failed download and leaves the pages as they are.
		if (file == null) {
			CommonUtil.toast("下载失败");
			return;
		}
		imageAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Consumes every touch on the layout.
		return true;
	}
}
