/*
 * Returns a fixed placeholder: a black layout with the white text "已废弃" centred at size 36. The
 * load data and the sizes are not read; the handle only supplies the activity used to create the
 * views.
 */
package com.elleno.onetalk.view;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;

public class AuxiMapView implements AuxiPort {

    private WebModal core;
    @Override //加载完成
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        core = new WebModal(handle);
        AuxiLayout layout = new AuxiLayout(core.getMain());
        layout.setBackgroundColor(0xFF000000);
        TextView tv = new TextView(core.getMain());
        tv.setTextColor(0xFFFFFFFF); tv.setText("已废弃");
        tv.setTextSize(36);
        FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        lps.gravity = Gravity.CENTER;
        layout.addView(tv, lps);
        return layout;
    }

}
