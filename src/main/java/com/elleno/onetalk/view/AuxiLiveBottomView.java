/*
 * Wraps another page in a bottom sheet over a shaded backdrop. The sheet can have a header with a
 * title, a close button and a right button, all read from nested head options. The inner page's
 * size comes from pageHeight, half or its own content, and maxHeight caps it in onShow. Taps on
 * the backdrop and the close button post liveBack. adjust_keyboard and title messages are handled
 * here, and any other message or header click is forwarded to the inner page when it is an
 * AuxiPost.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiLinear;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.EasyTouchEvent;
import com.elleno.view.OnShowEvent;
import com.elleno.view.PressImageView;
import com.elleno.view.PressTextView;

public class AuxiLiveBottomView implements AuxiPort, AuxiPost, OnShowEvent,
    View.OnTouchListener, View.OnClickListener {
    /**
     * onClick handles the close tag itself and forwards every other button tag to the inner page
     * as the action.
     */
    public static final String HEAD_CLOSE = "close";
    public static final String HEAD_RIGHT = "right";

    private TextView tvTitle;
    private CoreModal modal;
    private View mPage;
    private EasyTouchEvent tap;
    /**
     * 0 means no cap; onShow applies the limit once the sheet has been measured.
     */
    private int maxHeight;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        CoreModal modal = this.modal = new CoreModal(handle);
        CoreActivity main = modal.getMain();
        this.maxHeight = data.optInt("maxHeight");
        AuxiLayout layout = new AuxiLayout(main);
        layout.setBackgroundColor(AppUtil.getResColor(main, R.color.alert_shadow));
        AuxiLinear linear = new AuxiLinear(main);
        linear.setOrientation(LinearLayout.VERTICAL);
        linear.setBackground(AppUtil.getResDrawable(main, R.drawable.round_button_bg_white));
        linear.setClickable(true);
        // Unless cancelTap is set, taps on the backdrop are detected and close the sheet.
        if (!data.optBoolean("cancelTap", false)) {
            tap = new EasyTouchEvent();
        }

        // asModal steps into head, so the text, close and right lookups below read inside it; the
        // final pop returns to the top level before view, extra and the size options are read.
        if (data.asModal("head") != null) {
            int titleHeight = main.getResDimensionPixelSize(R.dimen.title_height);
            int dividerHeight = main.getResDimensionPixelSize(R.dimen.page_content_divider_height);
            FrameLayout head = new FrameLayout(linear.getContext());
            tvTitle = new TextView(head.getContext());
            tvTitle.setText(data.optString("text"));
            tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            head.addView(tvTitle, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

            if (data.asModal(HEAD_CLOSE) != null) {
                // A text entry inside close gives a text button; otherwise an image is used, with
                // navi_close when resId is absent.
                if (data.exist("text")) {
                    PressTextView closeText = new PressTextView(head.getContext());
                    closeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    closeText.setGravity(Gravity.CENTER);
                    closeText.setTag(HEAD_CLOSE);
                    closeText.setText(data.optString("text"));
                    closeText.setOnClickListener(this);
                    head.addView(closeText, new FrameLayout.LayoutParams(titleHeight, titleHeight));
                } else {
                    PressImageView close = new PressImageView(head.getContext());
                    close.setTag(HEAD_CLOSE);
                    close.setImageResource(data.optInt("resId", R.drawable.navi_close));
                    close.setOnClickListener(this);
                    head.addView(close, new FrameLayout.LayoutParams(titleHeight, titleHeight));
                }
                data.pop();
            }
            if (data.asModal(HEAD_RIGHT) != null) {
                // resId takes priority over text; with neither, no right button is added, but the
                // pop still runs.
                if (data.exist("resId")) {
                    PressImageView right = new PressImageView(head.getContext());
                    right.setTag(HEAD_RIGHT);
                    right.setImageResource(data.optInt("resId"));
                    right.setOnClickListener(this);
                    head.addView(right, new FrameLayout.LayoutParams(titleHeight, titleHeight, Gravity.RIGHT));
                } else if (data.exist("text")) {
                    PressTextView rightText = new PressTextView(head.getContext());
                    rightText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    rightText.setGravity(Gravity.CENTER);
                    rightText.setTag(HEAD_RIGHT);
                    rightText.setText(data.optString("text"));
                    rightText.setTextColor(main.getResColor(R.color.title_wrap));

                    rightText.setOnClickListener(this);
                    head.addView(rightText, new FrameLayout.LayoutParams(titleHeight, titleHeight, Gravity.RIGHT));
                }
                data.pop();
            }
            linear.addView(head, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, titleHeight));

            View divider = new View(head.getContext());
            divider.setBackgroundColor(main.getResColor(R.color.page_content_divider));
            linear.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dividerHeight));
            data.pop();
        }

        mPage = main.getView(data.optString("view"), this.modal.getFix(), 0, 0, data.optModal("extra"));
        // -2 is WRAP_CONTENT. pageHeight covers the whole sheet, so the title height is taken off
        // when a header was added: 800 with a 120 title leaves 680 for the page.
        int pageHeight = -2;
        if (data.exist("pageHeight")) {  // 设置页面的高度
            pageHeight = data.getInt("pageHeight");
            if (linear.getChildCount() > 0) {
                pageHeight -= main.getResDimensionPixelSize(R.dimen.title_height);
            }
        } else if (data.optBoolean("half")) {  // 占屏幕的一半
            pageHeight = main.getScreenHeight() / 2;
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pageHeight);
        // The default of 16 is scaled like the other sizes before use.
        int scaledBottom = data.optInt("bottom", 16);
        params.bottomMargin = this.modal.getScaledSize(scaledBottom);

        linear.addView(mPage, params);
        layout.addView(linear, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        layout.setAgency(this);
        layout.setOnTouchListener(this);

        return layout;
    }

    // 隐藏软键盘
    private void hideSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) modal.getMain().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // With no tag on the touched view, a detected tap closes the sheet unless the inner page
        // carries a tag. A tag on the touched view, which adjust_keyboard sets on its view while
        // the keyboard is up, makes the touch hide the keyboard instead.
        if (v.getTag() == null) {
            if (this.tap != null && tap.touchEvent(event)
                && this.mPage.getTag() == null) {  // 页面没有使用tag
                modal.post(null, "liveBack");
            }
        } else {
            // 隐藏软键盘
            hideSoftKeyboard(v);
        }
        // Returns true so every touch on the backdrop is consumed.
        return true;
    }

    @Override
    public void onClick(View v) {
        // String.valueOf turns a missing tag into "null", and that string is forwarded to the page
        // like any other action.
        if (TextUtils.equals(HEAD_CLOSE, String.valueOf(v.getTag()))) {
            modal.post(null, "liveBack");
        } else if (this.mPage instanceof AuxiPost) {
            ((AuxiPost) this.mPage).onMessage(this.mPage, null, String.valueOf(v.getTag()));
        }
    }


    @Override
    public void onMessage(View self, String message, String action) {
        if (TextUtils.equals(action, "liveBack")) {
            modal.post(null, action);
        } else if (TextUtils.equals(action, "adjust_keyboard")) {
            // message is the keyboard height, positive when the keyboard opens and zero or
            // negative when it closes. The tag on self marks the raised state, so repeated open or
            // close messages are ignored.
            if (Integer.parseInt(message) > 0) {  // 调起键盘
                if (self.getTag() != null) return; // 已经上移了，不需要再次调整
                self.setTag(1);
            } else {  // 收起键盘
                if (self.getTag() == null) return;  // 没有调起虚拟键盘，直接return
                self.setTag(null); // 重置
                modal.getFix().requestFocus();  // 获取焦点
            }
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) self.getLayoutParams();
            // Closing passes a negative height, so adding it undoes the raise: +600 and then -600
            // restores the margin.
            params.bottomMargin += Integer.parseInt(message); // 加上虚拟键盘的高度
            self.setLayoutParams(params); // 设置新的布局参数
        } else if (TextUtils.equals(action, "title")) {
            // The title exists only when a head option was given, and it is reset only when the
            // text changes.
            if (tvTitle != null && !TextUtils.equals(message, tvTitle.getText().toString())) {
                tvTitle.setText(message);
            }
        } else if (this.mPage instanceof AuxiPost) {
            ((AuxiPost) this.mPage).onMessage(this.mPage, message, action);
        }
    }

    @Override
    public void onShow(View self) {
        // Uses the measured height, so the cap works only after a layout pass; the height is
        // lowered but never raised.
        if (this.maxHeight != 0) {
            View parent = (View) this.mPage.getParent();
            int height = parent.getMeasuredHeight();
            if (height > this.maxHeight) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) parent.getLayoutParams();
                params.height = this.maxHeight;
                parent.setLayoutParams(params);
            }
        }
    }
}
