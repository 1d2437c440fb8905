/*
 * Shows a title bar with two buttons and a title; both button clicks go to postOrBack with the
 * clicked view's tag and entry. onMessage replaces the title with the posted prop. setText applies
 * the title and, for titles longer than twelve characters, switches the text view to a single
 * ellipsized line with side margins.
 */
package com.elleno.onetalk.view;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elleno.onetalk.app.R;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

/**
 * 标题栏，包含左右按钮和文本内容
 */
public class AuxiTitleBarT5 implements AuxiPort, AuxiPost, View.OnClickListener {
    private AuxiModal modal;
    private String entry;

    @Override
    public View onLoad(Object handle, int w, int h, JsonModal pm) {
        this.modal = new AuxiModal(handle);
        entry = pm.optString("entry");
        AuxiLayout view = (AuxiLayout) modal.getScaledLayout(R.layout.title_bar_t5);
        view.setAgency(this);

        view.findViewById(R.id.title_bar_t5_btn1).setOnClickListener(this);
        TextView btn2 = (TextView) view.findViewById(R.id.title_bar_t5_btn2);
        btn2.setOnClickListener(this);
        String button = pm.optString("button");
        if (button != null) btn2.setText(button);
        String text = pm.optString("text");
        if (text != null) setText(view, text);
        MainRootRender.setTitleColor(modal.getMain(), view);
        return view;
    }

    /////////////////////////////////////////////////////////////
    // View.OnClickListener
    @Override
    public void onClick(View view) {
        modal.postOrBack(view.getTag(), entry);
    }

    /////////////////////////////////////////////////////////////
    // AuxiPost
    @Override
    public void onMessage(View view, String prop, String name) {
        setText(view, prop);
    }

    private void setText(View view, String text) {
        TextView tv = (TextView) view.findViewById(R.id.title_bar_t5_text);
        tv.setText(text);
        // After the first long title has set END ellipsizing, later calls return here, so its
        // margins and single-line mode also stay for shorter titles.
        if (tv.getEllipsize() == TextUtils.TruncateAt.END) return;
        // A 12-character title keeps the layout's styling; a 13-character one switches to the
        // ellipsized form.
        if (text.length() <= 12) return;
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) tv.getLayoutParams();
        // The left margin is title_height and the right margin is title_item_width, both read as
        // pixel sizes from the dimension resources.
        lp.leftMargin = tv.getResources().getDimensionPixelSize(R.dimen.title_height);
        lp.rightMargin = tv.getResources().getDimensionPixelSize(R.dimen.title_item_width);
        tv.setSingleLine();
        tv.setEllipsize(TextUtils.TruncateAt.END);
    }
}
