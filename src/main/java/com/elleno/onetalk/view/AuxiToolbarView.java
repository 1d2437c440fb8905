/*
 * Builds a toolbar strip with a close control and, when "entry" is given, an entry button (image
 * or text) plus a separator ahead of it. A click on a tagged control posts an empty message to the
 * entry in its tag, while the untagged close control finishes the activity. When "move" is set,
 * each control feeds its touches to an EasyScrollEvent instead of taking clicks. The scroll
 * callbacks then drag the strip by rewriting its FrameLayout margins inside its parent, and onDown
 * stands in for the click.
 */
package com.elleno.onetalk.view;

import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLinear;
import com.elleno.view.AuxiPort;
import com.elleno.view.EasyScrollEvent;

public class AuxiToolbarView implements AuxiPort, View.OnClickListener,
		View.OnTouchListener, EasyScrollEvent.Callback {
	private CoreModal core; private View downView;
	/**
	 * mx and my are the largest left and top margins, vx and vy the margins when a drag starts,
	 * and topOffset the smallest allowed top margin.
	 */
	private int mx, my, vx, vy, topOffset;
	private AuxiLinear root; private EasyScrollEvent event;

	@Override
	public View onLoad(final Object hand, int w, int h, JsonModal data) {
		core = new CoreModal(hand); CoreActivity main = core.getMain();
		AuxiLinear root = new AuxiLinear(main); root.setClickable(true);
		// The field root is set only for a movable bar; otherwise just the local root exists and
		// no control uses the touch path.
		if(data.optBoolean("move")) {
			if(data.optBoolean("inTop")) {
				topOffset = core.getBase().getTop();
			} this.root = root; event = new EasyScrollEvent(this, true);
		}
		String entry = data.optString("entry");
		if(entry != null) { root.setBackgroundResource(R.drawable.bg_toolbar);
			root.setGravity(Gravity.CENTER); String text = data.optString("button");
			if(text != null && text.contains("://")) { ImageView btn = new ImageView(main); btn.setTag(entry);
				if(text.startsWith("res://")) {
					int resId = AppUtil.getResource(root.getContext(), "drawable."+text.substring(6));
					if(resId > 0) btn.setImageResource(resId);
				} else Glide.with(root.getContext()).load(text).into(btn);
				if(event != null) btn.setOnTouchListener(this); else btn.setOnClickListener(this);
				// Image buttons are square, sized to the bar height h.
				root.addView(btn, h, h);
			} else { TextView btn = new TextView(main); btn.setTag(entry); btn.setText(text);
				btn.setTextColor(Color.WHITE); btn.setTextSize(16f); btn.setSingleLine();
				// Example: w 1080 and a 30 px margin cap the label at 540 - 60 = 480 px.
				btn.setMaxWidth(w / 2 - main.getResDimensionPixelSize(
						R.dimen.page_content_margin_horizontal) * 2);
				if(event != null) btn.setOnTouchListener(this); else btn.setOnClickListener(this);
				root.addView(btn, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			TextView btn = new TextView(main); btn.setText("|");
			btn.setTextColor(Color.WHITE); btn.setTextSize(16f);
			LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lps.rightMargin = main.getResDimensionPixelSize(
					R.dimen.page_content_margin_horizontal);
			lps.leftMargin = lps.rightMargin; root.addView(btn, lps);
			btn = new TextView(main); btn.setText("关闭");
			btn.setTextColor(Color.WHITE); btn.setTextSize(16f); btn.setGravity(Gravity.CENTER_VERTICAL);
			if(event != null) btn.setOnTouchListener(this); else btn.setOnClickListener(this);
			root.addView(btn, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		} else { root.setBackgroundResource(R.drawable.bg_toolbar);
			TextView btn = new TextView(main); btn.setText("关闭");
			btn.setTextColor(Color.WHITE); btn.setTextSize(16f);
			btn.setGravity(Gravity.CENTER);
			if(event != null) btn.setOnTouchListener(this); else btn.setOnClickListener(this);
			root.addView(btn, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		} return root;
	}

	@Override
	public void onClick(View view) {
		if(view.getTag() != null) {
			core.post("", view.getTag().toString());
		} else core.getMain().finish();
	}

	@Override
	public boolean onTouch(View view, MotionEvent e) {
		int action = e.getActionMasked();
		if(action == MotionEvent.ACTION_UP ||
				action == MotionEvent.ACTION_CANCEL) {
			// The view is stored on release or cancel before EasyScrollEvent sees the event, so
			// onDown clicks the control that was touched.
			downView = view;
		} event.touchEvent(e); return true;
	}

	@Override
	public void onStart(float x, float y) {
		FrameLayout.LayoutParams lps = (FrameLayout.LayoutParams)
				root.getLayoutParams(); vx = lps.leftMargin; vy = lps.topMargin;
		// Needs FrameLayout.LayoutParams with a fixed width and height; example: parent width 1080
		// and bar width 300 give mx 780.
		mx = ((ViewGroup) root.getParent()).getWidth() - lps.width;
		my = ((ViewGroup)root.getParent()).getHeight() - lps.height;
	}

	@Override
	public void onDown(float x, float y) {
		if(downView != null) onClick(downView);
	}

	@Override
	public void onScroll(float sx, float sy, float ex, float ey) {
		FrameLayout.LayoutParams lps = (FrameLayout.LayoutParams)
				root.getLayoutParams(); int sy1 = (int)(ey - sy);
		// Example: start margin 100 dragged 150 px left gives -50, clamped to 0; the top margin is
		// clamped between topOffset and my in the same way.
		lps.leftMargin = vx + (int)(ex - sx);
		if(lps.leftMargin < 0) lps.leftMargin = 0;
		else if(lps.leftMargin > mx) lps.leftMargin = mx;
		lps.topMargin = vy + sy1;
		if(lps.topMargin < topOffset) lps.topMargin = topOffset;
		else if(lps.topMargin > my) lps.topMargin = my;
		root.setLayoutParams(lps);
	}
}
