/*
 * A title bar built from title_bar_t10 or title_bar_t2, with a title, two layout buttons and
 * optional added right-hand buttons. onLoad picks the layout, wires both buttons to onClick, sets
 * an optional drawable on the second button and the initial text. Clicks pass the view's tag
 * together with entry to modal.postOrBack. Messages hide the second button, add or clear
 * right-hand buttons, or set the title for any other message that carries data.
 */
package com.elleno.onetalk.view;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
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

public class AuxiTitleBarT2 implements AuxiPort, AuxiPost, View.OnClickListener {

    private String entry;
    private AuxiModal modal;

    @Override
    public View onLoad(Object agency, int width, int height, JsonModal data) {
        modal = new AuxiModal(agency);
        entry = data.optString("entry");
        //使用缩放布局生成界面
        AuxiLayout layout;
        // Only a "resId" of exactly "10" selects the t10 layout; every other value, including
        // none, uses t2.
        if("10".equals(data.optString("resId"))) {
            layout = (AuxiLayout) modal.getScaledLayout(R.layout.title_bar_t10);
        } else {
            layout = (AuxiLayout) modal.getScaledLayout(R.layout.title_bar_t2);
        }
        layout.setAgency(this); //设置关联
        layout.findViewById(R.id.title_bar_t2_btn1).setOnClickListener(this);
        ImageView imageView = (ImageView) layout.findViewById(R.id.title_bar_t2_btn2);
        imageView.setOnClickListener(this);
        String button = data.optString("button");
        if(button != null) {
            // "button" names a drawable; for example "share" looks up "drawable.share", and an
            // unknown name leaves the layout's icon.
            int res = AppUtil.getResource(modal.getMain(), "drawable." + button);
            if(res > 0) imageView.setImageResource(res);
        }
        //处理可能传入的标题文本
        String text = data.optString("text");
        if(text != null) setText(layout, text);
        MainRootRender.setTitleColor(modal.getMain(), layout); //字体根据主题设置
        return layout;
    }

    @Override
    public void onClick(View view) {
        // The tag and entry are both passed; the layout buttons may have no tag, so postOrBack
        // receives null then.
        modal.postOrBack(view.getTag(), entry);
    }

    @Override
    public void onMessage(View port, String data, String type) {
        if("hide-button".equals(type)) { //隐藏按钮
            // GONE removes the button's space as well as hiding it.
            port.findViewById(R.id.title_bar_t2_btn2).setVisibility(View.GONE);
        } else if ("right".equals(type)) {
            setRightButton(port, data); //右侧按钮
        } else if(data != null) {
            setText(port, data);
        }
    }

    private void setText(View port, String data) {
        TextView textView = (TextView) port.findViewById(R.id.title_bar_t2_text);
        textView.setText(data);
        //判断是否需要添加Ellipsize属性
        if(textView.getEllipsize() != TextUtils.TruncateAt.END && data.length() > 12) {
            ViewGroup.MarginLayoutParams layout = (ViewGroup.MarginLayoutParams) textView.getLayoutParams();
            layout.leftMargin = textView.getResources().getDimensionPixelSize(R.dimen.title_height);
            layout.rightMargin = layout.leftMargin;
            textView.setSingleLine(); //单行
            textView.setEllipsize(TextUtils.TruncateAt.END);
        }
    }

    private void setRightButton(View port, String data) {
        AuxiLayout base = (AuxiLayout) port;
        if(data == null) { //移除按钮
            // Keeps the first three children and removes only buttons added later.
            if(base.getChildCount() > 3) {
                base.removeViews(3, base.getChildCount() - 3);
            }
            return;
        }
        CoreActivity main = modal.getMain();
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
            ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(
                    main.getResources().getDimensionPixelSize(R.dimen.title_height),
                    main.getResources().getDimensionPixelSize(R.dimen.title_height));
            ((FrameLayout.LayoutParams)params).gravity = Gravity.RIGHT;
            ((FrameLayout.LayoutParams)params).rightMargin = params.width * (base.getChildCount() - 2);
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
            ((FrameLayout.LayoutParams)params).rightMargin = params.width * (base.getChildCount() - 2);
            base.addView(textView, params);
            MainRootRender.setButtonLight(main, textView);
        }
    }

}
