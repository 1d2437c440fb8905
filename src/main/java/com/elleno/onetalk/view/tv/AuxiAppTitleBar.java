/*
 * Builds a title bar in code and reacts to clicks and to string messages. onLoad stacks, inside an
 * AuxiLayout, a back frame and a refresh frame on the left, a title inset from both sides, and a
 * right-button frame added last; setRightButton relies on that last position. Back and refresh act
 * on the web view returned by getWebPort(-1), while the right frame either posts its tag through
 * the modal or finishes the activity chain. onMessage dispatches on type: no type sets the title,
 * "show" and "hide" slide the front container, "long", "left", "right" and "fetch" adjust the bar,
 * and any other type replaces the entry used by the back action.
 */
package com.elleno.onetalk.view.tv;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.PlusAppActivity;
import com.elleno.onetalk.app.R;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.PressImageView;
import com.elleno.view.PressTextView;
import com.elleno.view.WebCoreView;

/// 应用标题栏：返回、刷新、标题及右侧按钮
public class AuxiAppTitleBar implements AuxiPort, View.OnClickListener, AuxiPost {
    private CoreActivity main;
    private AuxiModal modal;

    private String entry;
    private TextView tvTitle;
    private PressImageView ivBack, ivRefresh;
    private FrameLayout flBack, flRefresh;
    /**
     * Each side frame is a square the height of the bar, and the title margins and the slide
     * distance are measured from it.
     */
    private int titleHeight;
    /**
     * Scaled top-corner radius; it is also the hidden top margin of the front container, which is
     * how show and hide tell the two states apart.
     */
    private int radius;
    private int iconSize;

    @Override public View onLoad(Object handle, int width, int height, JsonModal data) {
        modal = new AuxiModal(handle);
        main = modal.getMain();
        entry = data.optString("entry");
        radius = modal.getScaledSize(12);
        titleHeight = height;
        iconSize = modal.getScaledSize(24); // 固定尺寸

        AuxiLayout layout = new AuxiLayout(main);
        // Light gray background with rounded top corners and square bottom corners.
        layout.setBackgroundDrawable(setCorner(0xFFD8D8D8, radius, 0));

        // 返回上级
        flBack = new FrameLayout(layout.getContext());
        flBack.setOnClickListener(this);
        ivBack = new PressImageView(flBack.getContext());
        ivBack.setImageResource(R.drawable.navi_back_icon);
        flBack.addView(ivBack, new FrameLayout.LayoutParams(
            iconSize, iconSize, Gravity.CENTER));
        FrameLayout.LayoutParams lpBack = new FrameLayout.LayoutParams(
            titleHeight, titleHeight
        );
        layout.addView(flBack, lpBack);

        // 重新加载
        flRefresh = new FrameLayout(layout.getContext());
        flRefresh.setOnClickListener(this);
        ivRefresh = new PressImageView(flRefresh.getContext());
        ivRefresh.setImageResource(R.drawable.pull_refresh01);
        ivRefresh.setColorFilter(0xFF8A9CAF);
        flRefresh.addView(ivRefresh, new FrameLayout.LayoutParams(
            iconSize, iconSize, Gravity.CENTER));
        FrameLayout.LayoutParams lpRefresh = new FrameLayout.LayoutParams(
            titleHeight, titleHeight
        );
        // The refresh frame sits one bar height from the left, right after the back frame.
        lpRefresh.leftMargin = titleHeight;
        layout.addView(flRefresh, lpRefresh);

        // 标题
        tvTitle = new TextView(layout.getContext());
        tvTitle.setGravity(Gravity.CENTER);
        tvTitle.setSingleLine();
        tvTitle.setEllipsize(TextUtils.TruncateAt.END);
        tvTitle.setText(data.optString("text"));
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tvTitle.setTextColor(0xFF212E40);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, titleHeight
        );
        // The title is inset by two bar heights on both sides, so its text stays centered over the
        // whole bar; with a height of 48 it gets 96 pixels of margin on each side.
        lp.leftMargin = titleHeight * 2;
        lp.rightMargin = lp.leftMargin;
        layout.addView(tvTitle, lp);

        // No tag is set on this frame, so until setRightButton assigns one, a click closes the app
        // pages.
        FrameLayout flButton = new FrameLayout(layout.getContext());
        flButton.setOnClickListener(this);

        PressImageView btnImg = new PressImageView(flButton.getContext());
        btnImg.setImageResource(R.drawable.notice_clear);
        FrameLayout.LayoutParams lpButton = new FrameLayout.LayoutParams(
            iconSize, iconSize, Gravity.CENTER
        );
        flButton.addView(btnImg, lpButton);

        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
            titleHeight, titleHeight, Gravity.RIGHT
        );
        layout.addView(flButton, flp);
        layout.setAgency(this);
        return layout;
    }

    /**
     * GradientDrawable takes radii as x/y pairs for top-left, top-right, bottom-right and
     * bottom-left, so the second argument rounds the top corners and the third becomes the bottom
     * corner radius; 0 keeps those corners square.
     */
    private GradientDrawable setCorner(int color, int topCorner, int bottomStrokeWidth) {
        GradientDrawable gd = new GradientDrawable();//创建drawable
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setColor(color);
        float t = topCorner;
        float b = bottomStrokeWidth;
        float[] tt = new float[]{t, t, t, t, b, b, b, b};
        gd.setCornerRadii(tt);
        return gd;
    }

    @Override public void onClick(View v) {
        if (v == flBack) { // 返回逻辑
            if (main == null || main.baseLayout == null) {
                return;
            }
            // Web history is used first; only when the top web view cannot go back does the click
            // post the entry string.
            WebCoreView wv = main.baseLayout.getWebPort(-1);
            if (wv != null && wv.canGoBack()) {
                wv.goBack();
                return;
            }
            modal.postOrBack(entry);
            return;
        }
        if (v == flRefresh) { // 刷新逻辑
            if (main == null || main.baseLayout == null) {
                return;
            }
            WebCoreView wv = main.baseLayout.getWebPort(-1);
            if (wv != null) {
                wv.reload();
            }
            return;
        }
        if (v.getTag() == null) { // 关闭程序
            // Walks up the parent chain, finishing each PlusAppActivity, and stops at the first
            // activity that is not one.
            while (main instanceof PlusAppActivity) {
                main.finish();
                main = main.parent;
            }
            return ;
        }
        // Any non-null tag, as set by setRightButton, is posted through postOrBack.
        String text = v.getTag().toString();
        modal.postOrBack(text);
    }

    @Override
    public void onMessage(View origin, String msg, String type) {
        if (type == null) {
            if (msg == null) {
                return;
            }
            setTitle(msg);
            return;
        }
        if ("show".equals(type)) {
            View container = modal.getBase().getFrontPort();
            if (container == null) {
                return;
            }
            RelativeLayout.LayoutParams lay =
                (RelativeLayout.LayoutParams)container.getLayoutParams();
            // A top margin equal to radius marks the hidden state set by hideWithAnimation; any
            // other value means the container is already shown.
            if (lay.topMargin != radius) { // 已在正常显示状态
                return;
            }
            showWithAnimation(origin,container);
            return;
        }
        if ("hide".equals(type)) {
            View container = modal.getBase().getFrontPort();
            if (container == null) {
                return;
            }
            RelativeLayout.LayoutParams lay =
                (RelativeLayout.LayoutParams)container.getLayoutParams();
            // Hide proceeds only when the margin is above radius, which is the shown value set at
            // the end of showWithAnimation.
            if (lay.topMargin <= radius) { // 已在隐藏状态
                return;
            }
            hideWithAnimation(origin,container);
            return;
        }
        if ("long".equals(type)) {
            // The listener captures msg, and each long press sends the current title together with
            // that msg to the active layer.
            tvTitle.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    TextView tv = (TextView) v;
                    CoreActivity main = modal.getMain();
                    main.baseLayout.postToSpecial(main.activeLayer, tv.getText().toString(), msg);
                    return true;
                }
            });
            return;
        }
        if ("right".equals(type)) {
            setRightButton(origin,msg);
            return;
        }
        if ("left".equals(type)) {
            setLeftButton(origin,msg);
            return;
        }
        if ("fetch".equals(type)) {
            if (msg.indexOf('*') != -1) {
                String api = msg.replace("*", getTitle());
                modal.post(api, null);
            } else {
                modal.post(getTitle(), msg);
            }
            return;
        }
        // Any unrecognised type stores msg as the entry that the back click posts once no web
        // history remains.
        entry = msg; // 其余类型更新返回入口
    }

    private void showWithAnimation(View origin, final View container) {
        // This is the distance between the hidden and shown positions; with a bar height of 56 and
        // a radius of 12 the container slides 44 pixels.
        final int offset = origin.getHeight() - radius;
        TranslateAnimation ta = new TranslateAnimation(
            Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
            Animation.ABSOLUTE, 0, Animation.ABSOLUTE, offset
        );
        ta.setDuration(350);
        ta.setAnimationListener(new Animation.AnimationListener() {
            RelativeLayout.LayoutParams lp;
            @Override public void onAnimationStart(Animation animation) {
                if (lp == null) {
                    lp = (RelativeLayout.LayoutParams)container.getLayoutParams();
                }
                // The height is cut by offset at the start, so the container's bottom stays put
                // once its top margin grows from radius to the full bar height.
                lp.height -= offset;
                container.setLayoutParams(lp);
            }
            @Override public void onAnimationEnd(Animation animation) {
                // The animation only moves the drawing; clearing it and then setting topMargin to
                // the bar height makes the shown position real. The bar then switches to the
                // split_line color and its children become visible.
                container.clearAnimation();
                if (lp == null) {
                    lp = (RelativeLayout.LayoutParams)container.getLayoutParams();
                }
                lp.topMargin = origin.getHeight();
                container.setLayoutParams(lp);
                origin.setBackgroundDrawable(setCorner(main.getResColor(R.color.split_line) , radius , 0));
                ViewGroup viewGroup = (ViewGroup) origin;
                if (viewGroup == null) {
                    return ;
                }
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    viewGroup.getChildAt(i).setVisibility(View.VISIBLE);
                }
            }
            @Override public void onAnimationRepeat(Animation animation) { }
        });
        container.startAnimation(ta);
    }

    private void hideWithAnimation(View origin, final View container) {
        final int offset = origin.getHeight() - radius;
        TranslateAnimation ta = new TranslateAnimation(
            Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
            Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -offset
        );
        ta.setDuration(350);
        ta.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) { }
            @Override public void onAnimationEnd(Animation animation) {
                container.clearAnimation();
                RelativeLayout.LayoutParams lp =
                    (RelativeLayout.LayoutParams)container.getLayoutParams();
                // This reverses show: the height regains offset and the top margin drops back to
                // radius, leaving only the bar's rounded white top above the container while its
                // children are hidden.
                lp.height += offset;
                lp.topMargin = radius;
                container.setLayoutParams(lp);
                origin.setBackgroundDrawable(setCorner(Color.WHITE,radius , 0));
                ViewGroup viewGroup = (ViewGroup) origin;
                if (viewGroup == null) {
                    return ;
                }
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    viewGroup.getChildAt(i).setVisibility(View.INVISIBLE);
                }
            }
            @Override public void onAnimationRepeat(Animation animation) { }
        });
        container.startAnimation(ta);
    }

    private void setLeftButton(View origin, String args) {
        if (args == null) {
            ivBack.setVisibility(View.INVISIBLE);
            return;
        }
        if ("<".equals(args)) {
            ivBack.setImageResource(R.drawable.navi_back_icon);
        } else if ("x".equals(args)) {
            ivBack.setImageResource(R.drawable.notice_clear);
        } else if (args.contains("://")) {
            if (args.startsWith("res://")) {
                String res = "drawable." + args.substring(6);
                int resId = AppUtil.getResource(origin.getContext(), res);
                // An unknown resource name gives a non-positive id and leaves the current icon
                // unchanged.
                if (resId > 0) {
                    ivBack.setImageResource(resId);
                }
            } else {
                Glide.with(origin.getContext()).load(args).into(ivBack);
            }
        }
        // Any non-null argument makes the icon visible again, even an unrecognised string that
        // changed nothing.
        if (ivBack.getVisibility() == View.INVISIBLE) {
            ivBack.setVisibility(View.VISIBLE);
        }
    }

    private void setRightButton(View origin, String args) {
        AuxiLayout al = (AuxiLayout)origin;
        // The right frame is found as the last child of the bar, matching the order of the addView
        // calls in onLoad.
        FrameLayout rb = (FrameLayout)al.getChildAt(al.getChildCount() - 1);
        if (args == null) { // 恢复默认按钮
            PressImageView iv = null;
            View cv = rb.getChildAt(0);
            if (cv != null) {
                if (cv instanceof PressImageView) {
                    iv = (PressImageView)cv;
                    iv.setTag(null);
                    iv.setImageResource(R.drawable.notice_clear);
                } else {
                    rb.removeAllViews();
                }
            }
            if (iv == null) {
                iv = new PressImageView(main);
                iv.setImageResource(R.drawable.notice_clear);
                iv.setColorFilter(0xFF3A5470);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    iconSize, iconSize, Gravity.CENTER);
                rb.addView(iv, lp);
            }
            // Clearing the frame's tag makes the next click finish the activity chain again.
            rb.setTag(null);
            return;
        }
        String[] vx = args.split("\t");
        if (vx[0].contains("://")) {
            PressImageView iv = null;
            View cv = rb.getChildAt(0);
            if (cv != null) {
                // An existing child of the matching kind is reused; a child of the other kind is
                // removed, so the frame holds a single view.
                if (cv instanceof PressImageView) {
                    iv = (PressImageView)cv;
                } else {
                    rb.removeAllViews();
                }
            }
            if (iv == null) {
                iv = new PressImageView(main);
                iv.setImageResource(R.drawable.notice_clear);
                iv.setColorFilter(0xFF3A5470);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    iconSize, iconSize, Gravity.CENTER);
                rb.addView(iv, lp);
            }
            rb.setTag(vx[1]);
            if (vx[0].startsWith("res://")) {
                String res = "drawable." + vx[0].substring(6);
                int resId = AppUtil.getResource(main, res);
                if (resId > 0) {
                    iv.setImageResource(resId);
                }
            } else {
                Glide.with(main).load(vx[0]).into(iv);
            }
        } else {
            PressTextView tv = null;
            View cv = rb.getChildAt(0);
            if (cv != null) {
                if (cv instanceof PressTextView) {
                    tv = (PressTextView)cv;
                } else {
                    rb.removeAllViews();
                }
            }
            if (tv == null) {
                tv = new PressTextView(main);
                tv.setGravity(Gravity.CENTER);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                tv.setTextColor(Color.BLACK);

                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER);
                // Text buttons wrap their content and keep a scaled gap of 8 from the bar's right
                // edge.
                lp.rightMargin = modal.getScaledSize(8);
                rb.addView(tv, lp);
            }
            tv.setText(vx[0]);
            rb.setTag(vx[1]);
        }
        if (vx.length > 2) {
            // The third field follows the same '*' rule as the "fetch" message.
            if (vx[2].indexOf('*') != -1) {
                String api = vx[2].replace("*", getTitle());
                modal.post(api, null);
            } else {
                modal.post(getTitle(), vx[2]);
            }
        }
    }

    private void setTitle(String title) {
        tvTitle.setText(title);
    }

    private String getTitle() {
        return tvTitle.getText().toString();
    }
}
