/*
 * A title bar built from the title_bar_t1 layout, with a centered title, a left button and
 * optional right-hand buttons, controlled by messages. onLoad sets the left icon and initial text.
 * onClick sends the tapped view's tag, or the stored entry, through modal.postOrBack. onMessage
 * handles typed commands: slide the bar with its front port in or out, add a long-press handler,
 * change the left or right buttons, or post module requests built from the title. Any unknown type
 * replaces entry, and an untyped message sets the title.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.PressImageView;
import com.elleno.view.PressTextView;

public class AuxiTitleBarT1 implements AuxiPort, AuxiPost, View.OnClickListener {

    /**
     * Fallback target for clicks on views without a tag. It is set from "entry" at load and
     * replaced by any message whose type onMessage does not recognise.
     */
    private String entry;
    private AuxiModal modal;

    @Override
    public View onLoad(Object agency, int width, int height, JsonModal data) {
        modal = new AuxiModal(agency);
        entry = data.optString("entry");
        //使用缩放布局生成界面
        AuxiLayout base = (AuxiLayout) modal.getScaledLayout(R.layout.title_bar_t1);
        base.setAgency(this);
        ImageView leftButton = (ImageView) base.findViewById(R.id.title_bar_t1_btn1);
        // The "close" flag swaps the left icon to the close drawable; otherwise the layout's own
        // icon stays.
        if(data.optBoolean("close")) {
            leftButton.setImageResource(R.drawable.navi_close);
        }
        leftButton.setOnClickListener(this);
        //处理可能传入的标题文本
        String text = data.optString("text");
        // The title is set only when text is given; setText also applies the long-title ellipsis
        // rule.
        if(text != null) setText(base, text);
        MainRootRender.setTitleColor(modal.getMain(), base); //字体根据主题设置
        return base;
    }

    @Override
    public void onClick(View view) {
        // Buttons added by setRightButton carry their target in the tag; views without one fall
        // back to entry.
        if(view.getTag() != null) {
            modal.postOrBack(view.getTag().toString());
        } else {
            modal.postOrBack(entry);
        }
    }

    @Override
    public void onMessage(View port, final String data, String type) {
        if(type != null) {
            if("show".equals(type)) {
                View frontPort = modal.getBase().getFrontPort();
                if(frontPort != null) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) frontPort.getLayoutParams();
                    // The top margin of the front port tells the state: 0 means the bar is not yet
                    // pushing it down, so only then is "show" animated, and only a positive margin
                    // allows "hide". Repeating the same command does nothing.
                    if(params.topMargin == 0) {
                        showWithAnimation(port, frontPort); //向下移动动画
                    }
                }
            } else if ("hide".equals(type)) {
                View frontPort = modal.getBase().getFrontPort();
                if(frontPort != null) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) frontPort.getLayoutParams();
                    if(params.topMargin > 0) {
                        hideWithAnimation(port, frontPort); //向上移动动画
                    }
                }
            } else if ("long".equals(type)) {
                View view = port.findViewById(R.id.title_bar_t1_text);
                // Each "long" message installs a new listener replacing the last. A long press
                // sends the current title text with this message's data to the active layer's
                // special channel.
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        TextView textView = (TextView) view; //文字标题
                        CoreActivity main = modal.getMain();
                        main.baseLayout.postToSpecial(main.activeLayer, textView.getText().toString(), data);
                        return true;
                    }
                });
            } else if ("right".equals(type)) {
                setRightButton(port, data); //右侧按钮
            } else if ("left".equals(type)) {
                setLeftButton(port, data); //左侧按钮
            } else if ("fetch".equals(type)) {
                // A '*' in data is replaced by the current title and the result posted alone. For
                // example "page_*" with title "Inbox" posts "page_Inbox"; without '*' the title is
                // posted with data as payload.
                if(data.indexOf('*') != -1) {
                    String target = data.replace("*", getText(port));
                    modal.post(target, null); //模块引用
                } else {
                    modal.post(getText(port), data); //获取模块
                }
            } else {
                // Unrecognised types are not ignored: their data becomes the new click fallback.
                entry = data;
            }
            return;
        }
        // A message with no type and non-null data sets the title text.
        if(data != null) setText(port, data);
    }

    private void setText(View port, String data) {
        TextView textView = (TextView) port.findViewById(R.id.title_bar_t1_text);
        textView.setText(data);
        //判断是否需要添加Ellipsize属性
        if(textView.getEllipsize() != TextUtils.TruncateAt.END && data.length() > 15) {
            ViewGroup.MarginLayoutParams layout = (ViewGroup.MarginLayoutParams) textView.getLayoutParams();
            layout.leftMargin = textView.getResources().getDimensionPixelSize(R.dimen.title_height);
            layout.rightMargin = layout.leftMargin;
            textView.setSingleLine(); //单行
            textView.setEllipsize(TextUtils.TruncateAt.END);
        }
    }

    private String getText(View port) {
        TextView textView = (TextView) port.findViewById(R.id.title_bar_t1_text);
        return textView.getText().toString();
    }

    private void setLeftButton(View port, String data) {
        PressImageView imageView = (PressImageView) port.findViewById(R.id.title_bar_t1_btn1);
        //data可能为null, 设置Invisible
        if(data == null) {
            // INVISIBLE keeps the button's space, so the title does not shift.
            imageView.setVisibility(View.INVISIBLE);
            return;
        }
        //处理图标类型
        if("<".equals(data)) {
            imageView.setImageResource(R.drawable.navi_back);
        } else if ("x".equals(data)) {
            imageView.setImageResource(R.drawable.navi_close);
        } else if(data.contains("://")) {
            if(data.startsWith("res://")) {
                data = "drawable." + data.substring(6);
                int res = AppUtil.getResource(port.getContext(), data);
                if(res > 0) imageView.setImageResource(res);
            } else {
                Context context = port.getContext();
                Glide.with(context).load(data).into(imageView);
            }
        }
        if(imageView.getVisibility() == View.INVISIBLE) {
            imageView.setVisibility(View.VISIBLE);
        }
    }

    private void setRightButton(View port, String data) {
        AuxiLayout base = (AuxiLayout) port;
        if(data == null) { //移除按钮
            // Keeps the first two children and removes everything after them, which clears buttons
            // added by earlier "right" calls.
            if(base.getChildCount() > 2) {
                base.removeViews(2, base.getChildCount() - 2);
            }
            return;
        }
        CoreActivity main = modal.getMain();
        // Tab-separated fields: label or icon URL, the tag sent on click, and an optional module
        // request. At least two fields are needed because cores[1] is always read.
        String[] cores = data.split("\t");
        if(cores[0].contains("://")) {
            PressImageView imageView = new PressImageView(main);
            if(cores[0].startsWith("res://")) {
                cores[0] = "drawable." + cores[0].substring(6);
                int res = AppUtil.getResource(main, cores[0]);
                if(res > 0) imageView.setImageResource(res);
            } else {
                Glide.with(main).load(cores[0]).into(imageView);
            }
            imageView.setBackgroundColor(Color.TRANSPARENT);
            imageView.setTag(cores[1]);
            imageView.setOnClickListener(this);
            // Icon buttons are square at title height and aligned to the right edge.
            ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(
                    main.getResources().getDimensionPixelSize(R.dimen.title_height),
                    main.getResources().getDimensionPixelSize(R.dimen.title_height));
            ((FrameLayout.LayoutParams)params).gravity = Gravity.RIGHT;
            base.addView(imageView, params);
            MainRootRender.setButtonLight(main, imageView);
        } else {
            PressTextView textView = new PressTextView(main);
            textView.setGravity(Gravity.CENTER);
            textView.setBackgroundColor(Color.TRANSPARENT);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    main.getResources().getDimensionPixelSize(R.dimen.title_edit_size));
            textView.setTextColor(main.getResColor(R.color.title_text_select));
            textView.setText(cores[0]);
            textView.setTag(cores[1]);
            textView.setOnClickListener(this);
            ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(
                    main.getResources().getDimensionPixelSize(R.dimen.title_item_width),
                    main.getResources().getDimensionPixelSize(R.dimen.title_height));
            ((FrameLayout.LayoutParams)params).gravity = Gravity.RIGHT;
            base.addView(textView, params);
            MainRootRender.setButtonLight(main, textView);
        }
        // A third field is posted right away with the same '*' rule as "fetch".
        if(cores.length > 2) { //按钮点击后发信设置属性
            if(cores[2].indexOf('*') != -1) {
                cores[2] = cores[2].replace("*", getText(port));
                modal.post(cores[2], null); //模块引用
            } else {
                modal.post(getText(port), cores[2]); //获取模块
            }
        }
    }

    private void showWithAnimation(final View port, final View front) {
        // Both views move down by the bar height over 350 ms. At the end the animation is cleared
        // and the move is made permanent in layout, giving the front port a top margin of the bar
        // height and the bar a margin of 0.
        TranslateAnimation animation = new TranslateAnimation(0, 0, 0, port.getHeight());
        animation.setDuration(350);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }
            @Override
            public void onAnimationEnd(Animation animation) {
                port.clearAnimation();
                front.clearAnimation();
                //front view
                ViewGroup.LayoutParams params = front.getLayoutParams();
                ((RelativeLayout.LayoutParams)params).topMargin = port.getHeight();
                front.setLayoutParams(params);
                //this self view
                params = port.getLayoutParams();
                ((RelativeLayout.LayoutParams)params).topMargin = 0;
                port.setLayoutParams(params);
            }
            @Override
            public void onAnimationRepeat(Animation animation) { }
        });
        port.startAnimation(animation);
        front.startAnimation(animation);
    }

    private void hideWithAnimation(final View port, final View front) {
        // The reverse slide: when it ends the bar's top margin becomes minus its height, moving it
        // off the top, and the front port returns to margin 0.
        TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -port.getHeight());
        animation.setDuration(350);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                port.clearAnimation();
                front.clearAnimation();
                //front view
                ViewGroup.LayoutParams params = front.getLayoutParams();
                ((RelativeLayout.LayoutParams)params).topMargin = 0;
                front.setLayoutParams(params);
                //this self view
                params = port.getLayoutParams();
                ((RelativeLayout.LayoutParams)params).topMargin = -port.getHeight();
                port.setLayoutParams(params);
            }
            @Override
            public void onAnimationRepeat(Animation animation) { }
        });
        port.startAnimation(animation);
        front.startAnimation(animation);
    }

}
