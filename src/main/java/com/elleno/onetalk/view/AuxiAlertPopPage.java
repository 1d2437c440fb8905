/*
 * Pop-up form of the notification alert. While shown, it tints the activity's base layout with the
 * alert_shadow colour. It reads a title as well as the content and lists buttons with dividers and
 * plain titles. Parsing of nested data, the choice of ringtone and vibration, button taps and
 * stopAlert follow the same steps as AuxiAlertPage and reuse its ButtonInfo. destroy stops the
 * alert and resets the tint to 0; that is the only place in this class that undoes the tint.
 */
package com.elleno.onetalk.view;

import android.media.MediaPlayer;
import android.os.Vibrator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.StateReport;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.CoreFree;
import com.elleno.view.WebCoreView;

import java.util.List;

public class AuxiAlertPopPage implements AuxiPort, AuxiPost, CoreFree, BaseQuickAdapter.OnItemClickListener{

    private CoreModal modal;
    private CoreActivity main;
    private MediaPlayer mMediaPlayer;
    private Vibrator mVibrator;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {

        this.modal = new CoreModal(handle);
        this.main = this.modal.getMain();
        // The shadow tint goes on the shared base layout of the activity, not on this page's view,
        // so destroy must clear it.
        this.main.baseLayout.setTintShadow(main.getResColor(R.color.alert_shadow));

        AuxiLayout view = (AuxiLayout) this.modal.getScaledLayout(R.layout.auxi_alert_pop_page);
        view.setAgency(this);

        this.initView(view, data);
        return view;
    }
    @Override
    public void destroy() {
        this.stopAlert();
        this.main.baseLayout.setTintShadow(0);
    }
    private void initView(View view, JsonModal data) {
        // Same answer report as the full-page alert, sent on every load with the pushed message
        // id.
        JsonModal sta = new JsonModal(false);
        sta.put("s_event", "nc-answer");
        sta.put("ts_answer_time", System.currentTimeMillis());
        sta.put("s_msg_id", data.opt("s_msg_id"));
        StateReport.count(sta);

        String title = data.optString("title");
        String content = data.optString("content");
        String url = data.optString("url");

        int notify = 0;
        List<AuxiAlertPage.ButtonInfo> mBtns = null;
        // Nested extras, alert, view, btns lookup. Each level that is found is paired with one
        // pop, and notify is read only once the alert node exists.
        JsonModal extras = data.asModal("extras");
        if (extras != null) {
            JsonModal alert = data.asModal("alert");
            if (alert != null) {
                notify = data.optInt("notify");
                JsonModal viewModal = data.asModal("view");
                if (viewModal != null) {
                    JsonModal btns = data.asModal("btns");
                    if (btns != null) {
                        mBtns = data.toList(AuxiAlertPage.ButtonInfo.class);
                        data.pop();
                    }
                    data.pop();
                }
                data.pop();
            }
            data.pop();
        }
        //以url覆盖未定义的open事件
        if (mBtns != null) {
            // Open buttons without their own url fall back to the top-level url; a null type never
            // matches.
            for (AuxiAlertPage.ButtonInfo bn: mBtns) {
                if (TextUtils.equals(bn.getType(), "open") && bn.getUrl() == null) {
                    bn.setUrl(url);
                }
            }
        }
        TextView titleTv = (TextView) view.findViewById(R.id.tv_title);
        TextView contentTv = (TextView) view.findViewById(R.id.tv_content);
        RecyclerView rv = (RecyclerView) view.findViewById(R.id.rv_btn);

        titleTv.setText(title);
        contentTv.setText(content);
        // Buttons are separated by divider lines instead of the spacing used on the full-page
        // alert.
        rv.addItemDecoration(new ItemDividerDecoration(this.main, LinearLayoutManager.VERTICAL));
        ButtonAdapter adapter = new ButtonAdapter(mBtns);
        adapter.setOnItemClickListener(this);
        rv.setAdapter(adapter);

        // notify 1 gives the call ringtone and call vibrator; any other value gives only the once
        // ringtone.
        if (notify == 1) {
            mMediaPlayer = AssistUtil.startCallRingtone(this.main);
        } else {
            mMediaPlayer = AssistUtil.startOnceRingtone(this.main);
        }
        if (notify == 1) {
            mVibrator = AssistUtil.startCallVibrator(this.main);
        }
    }

    @Override
    public void onMessage(View sender, String message, String event) {
    }
    private void stopAlert(){

        // Releases the player and vibrator and clears both fields, so the later call from destroy
        // after a tap skips them.
        try {
            if (this.mMediaPlayer != null) {
                if (this.mMediaPlayer.isPlaying()) {
                    this.mMediaPlayer.stop();
                }
                this.mMediaPlayer.release();
                this.mMediaPlayer = null;
            }
            if (this.mVibrator != null) {
                this.mVibrator.cancel();
                this.mVibrator = null;
            }
        } catch (Exception e) {
            this.main.log.d("stop alert error", e);
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        AuxiAlertPage.ButtonInfo info = (AuxiAlertPage.ButtonInfo) adapter.getItem(position);
        // A null item is ignored, and the alert keeps playing.
        if (info == null) {
            return;
        }
        // An open button with a url opens it through the web core when one exists. Every tap then
        // finishes the activity and stops sound and vibration.
        if (TextUtils.equals(info.getType(), "open")) {
            if (info.getUrl() != null) {
                WebCoreView core = this.modal.getWeb();
                if (core != null) {
                    AssistUtil.openExtUrl(core, this.main, info.getUrl());
                }
            }
            this.main.finish();
        } else {
            this.main.finish();
        }
        this.stopAlert();
    }

    /**
     * Sets only the title text, with no styling by type, unlike the full-page adapter.
     */
    private static class ButtonAdapter extends BaseQuickAdapter<AuxiAlertPage.ButtonInfo, BaseViewHolder> {

        public ButtonAdapter(List<AuxiAlertPage.ButtonInfo> data) {
            super(R.layout.item_alert_pop_button, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, AuxiAlertPage.ButtonInfo item) {
            helper.setText(R.id.btn, item.getTitle());
        }
    }
}
