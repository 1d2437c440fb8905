/*
 * Builds a share-choice sheet. Each tagged item posts its tag string to the entry callback through
 * CoreModal, and a tap on the background posts "-1". onLoad inflates the layout, wires listeners
 * on the root, its first child, the cancel button and the tagged items, and applies an optional
 * cancel color and text; destroy clears the shadow tint.
 */
package com.elleno.onetalk.view;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elleno.onetalk.app.R;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.ButtonColor;
import com.elleno.view.CoreFree;
import com.elleno.view.EasyTouchEvent;

public class AuxiShareView implements AuxiPort, CoreFree, View.OnTouchListener, View.OnClickListener{
    private CoreModal core;
    private EasyTouchEvent tap;
    private String entry;
    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        View root;
        core = new CoreModal(handle);
        this.entry = data.optString("entry");
        root = core.getScaledLayout(R.layout.view_share_page);
        if (root instanceof AuxiLayout) {
            AuxiLayout base = (AuxiLayout)root;
            base.setAgency(this);
            int color = core.getMain().getResColor(R.color.alert_shadow);
            // The tint is set only for an AuxiLayout root, but destroy resets it in every case.
            core.getBase().setTintShadow(color);
        }
        this.tap = new EasyTouchEvent();
        // onTouch always returns true, so the root consumes every touch that reaches it.
        root.setOnTouchListener(this);
        ((ViewGroup)root).getChildAt(0).setOnClickListener(this);
        TextView btn = (TextView)root.findViewById(R.id.share_cancel);
        btn.setOnClickListener(this);
        AppUtil.setBackgroundDrawable(btn, new ButtonColor());
        int tmp = data.optInt("cancelColor");
        // A cancelColor of 0 keeps the layout's text color.
        if (tmp != 0) btn.setTextColor(tmp);
        String txt = data.optString("cancelButton");
        if (txt != null) btn.setText(txt);
        LinearLayout items = (LinearLayout)root.findViewById(R.id.share_list);
        tmp = items.getChildCount();
        // Only children that carry a tag become clickable buttons.
        for (int i = 0; i < tmp; i++) {
            View div = items.getChildAt(i);
            if (div.getTag() == null) continue;
            div.setOnClickListener(this);
            AppUtil.setBackgroundDrawable(div, new ButtonColor());
        }
        // After the loop, tmp holds share_list's child count. The search then continues in the
        // parent for views tagged with consecutive numbers from that count, so 4 children means
        // looking for "4", "5" and so on until a tag is missing.
        items = (LinearLayout)items.getParent();
        View child;
        while ((child = items.findViewWithTag(String.valueOf(tmp))) != null) {
            child.setOnClickListener(this);
            AppUtil.setBackgroundDrawable(child, new ButtonColor());
            tmp++;
        }
        return root;
    }
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A completed tap posts only when an entry callback exists.
        if (tap != null && tap.touchEvent(event) && entry != null) {
            core.post("-1", entry);
        }
        return true;
    }
    @Override
    public void onClick(View v) {
        if (v.getTag() == null) return;
        if (entry != null) core.post(v.getTag().toString(), entry);
    }
    @Override
    public void destroy() {
        core.getBase().setTintShadow(0);
    }
}
