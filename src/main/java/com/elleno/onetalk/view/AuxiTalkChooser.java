/*
 * Shows a chooser sheet that posts "0" for video, "1" for audio and null for cancel to the entry
 * callback; a background tap also posts null. When opened from a fix view with experiment mode or
 * a log URL set, it clears the shared "talk_view" flag and enables long-press, which sets that
 * flag to true before doing the normal click. The static layout helper asks a FixCoreView to lay
 * out this chooser under the "talk_chooser" entry and then pushes it.
 */
package com.elleno.onetalk.view;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.util.GrantPermission;
import com.elleno.util.AjwxUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.ButtonColor;
import com.elleno.view.CoreFree;
import com.elleno.view.EasyTouchEvent;
import com.elleno.view.OnShowEvent;

public class AuxiTalkChooser implements AuxiPort, CoreFree, OnShowEvent, View.OnTouchListener, View.OnClickListener, View.OnLongClickListener {
    private CoreModal core;
    private String entry;
    private EasyTouchEvent tap;
    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        /*
         * 参数：
         * entry - 输出回调
         */
        core = new CoreModal(handle);
        entry = data.getString("entry");
        // destroy clears this shadow tint again.
        core.getBase().setTintShadow(core.getMain().getResColor(R.color.alert_shadow));
        this.tap = new EasyTouchEvent();
        AuxiLayout ret = (AuxiLayout)core.getScaledLayout(R.layout.auxi_talk_chooser);
        ret.setAgency(this);
        ret.setOnTouchListener(this);
        initView(ret);
        return ret;
    }
    private void initView(View base) {
        View video = base.findViewById(R.id.ll_video);
        View audio = base.findViewById(R.id.ll_audio);
        TextView cancel = (TextView) base.findViewById(R.id.tv_cancel);
        video.setOnClickListener(this);
        audio.setOnClickListener(this);
        cancel.setOnClickListener(this);
        AppUtil.setBackgroundDrawable(video, new ButtonColor());
        AppUtil.setBackgroundDrawable(audio, new ButtonColor());
        AppUtil.setBackgroundDrawable(cancel, new ButtonColor());
        if (core.fromFix()) {
            CoreInfo setting = core.getMain().getSetting();
            if (setting.isExperiment() || setting.getLogUrl() != null) {
                // The flag is reset here so it is true only after a long-press during this
                // showing.
                CoreActivity.setAppShared("talk_view", null);
                video.setOnLongClickListener(this);
                audio.setOnLongClickListener(this);
            }
        }

    }
    @Override
    public void onShow(View using) {
        // Media permissions are checked each time the chooser is shown.
        GrantPermission.checkMedia(core.getMain(), false);
    }
    @Override
    public void destroy() {
        core.getBase().setTintShadow(0);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A tap outside the options counts as cancel.
        if (tap != null && tap.touchEvent(event) && entry != null) {
            core.post(null, entry);
        }
        return true;
    }
    @Override
    public void onClick(View v) {
        // Clicks from views with other ids post nothing.
        switch (v.getId()) {
            case R.id.ll_audio :
                core.post("1", entry);
                break;
            case R.id.ll_video :
                core.post("0", entry);
                break;
            case R.id.tv_cancel :
                core.post(null, entry);
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // The flag is set before onClick so whoever receives the posted choice can read it.
        CoreActivity.setAppShared("talk_view", true);
        onClick(v);
        // Returning true consumes the long click, so no separate click is also delivered.
        return true;
    }

    public static void layout(FixCoreView fix) {
        JsonModal port = new JsonModal(false);
        port.put("type", "$t");
        port.put("entry", "talk_chooser");
        // The key carries this class's simple name.
        port.put("key", AuxiTalkChooser.class.getSimpleName());
        AjwxUtil.runAjwxTask(fix, "fix.layout", port, null);

        // Pushes the chooser under the same entry after the layout task is run.
        fix.pushBack(fix, null, "talk_chooser");
    }
}
