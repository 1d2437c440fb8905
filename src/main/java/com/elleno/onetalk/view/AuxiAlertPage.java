/*
 * Full-page alert for a pushed notification. onLoad reports an answer event, fills the content
 * text and a button list from the pushed data, and starts a ringtone, plus vibration when notify
 * is 1. A button tap opens the url of an open-type button, finishes the activity and stops the
 * alert. destroy also stops it, so stopAlert may run twice; nulling the player and vibrator makes
 * the second run skip both.
 */
package com.elleno.onetalk.view;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.SpacesItemDecoration;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.StateReport;
import com.elleno.util.JsonClass;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLinear;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.CoreFree;
import com.elleno.view.WebCoreView;

import java.util.List;

public class AuxiAlertPage implements AuxiPort, AuxiPost, CoreFree, BaseQuickAdapter.OnItemClickListener{

    private CoreModal modal;
    private CoreActivity main;
    /**
     * Started in initView and released in stopAlert. The vibrator exists only when notify is 1.
     */
    private MediaPlayer mMediaPlayer;
    private Vibrator mVibrator;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {

        this.modal = new CoreModal(handle);
        this.main = this.modal.getMain();
        AuxiLinear view = (AuxiLinear) this.modal.getScaledLayout(R.layout.auxi_alert_page);
        view.setAgency(this);

        this.initView(view, data);
        return view;
    }

    private void initView(View view, JsonModal data) {

        // Reports the answer event with the current time and the pushed message id before any view
        // is filled.
        JsonModal sta = new JsonModal(false);
        sta.put("s_event", "nc-answer");
        sta.put("ts_answer_time", System.currentTimeMillis());
        sta.put("s_msg_id", data.opt("s_msg_id"));
        StateReport.count(sta);

        String content = data.optString("content");
        String url = data.optString("url");

        // notify keeps 0 unless the alert node is found. In that case the alert plays the once
        // ringtone and does not vibrate.
        int notify = 0;
        List<ButtonInfo> mBtns = null;
        // Each level is entered only if the one before it was found, and each successful asModal
        // is paired with one pop below. For example, reaching btns gives four pops.
        JsonModal extras = data.asModal("extras");
        if (extras != null) {
            JsonModal alert = data.asModal("alert");
            if (alert != null) {
                notify = data.optInt("notify");
                JsonModal viewModal = data.asModal("view");
                if (viewModal != null) {
                    JsonModal btns = data.asModal("btns");
                    if (btns != null) {
                        mBtns = data.toList(ButtonInfo.class);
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
            // Only open buttons with a null url take the top-level url. A button with its own url
            // keeps it, and TextUtils.equals also handles a null type.
            for (ButtonInfo bn: mBtns) {
                if (TextUtils.equals(bn.getType(), "open") && bn.getUrl() == null) {
                    bn.setUrl(url);
                }
            }
        }
        TextView contentTv = (TextView) view.findViewById(R.id.tv_content);
        RecyclerView rv = (RecyclerView) view.findViewById(R.id.rv_btn);

        contentTv.setText(content);
        // Spacing between buttons comes from the page_content_margin_vertical dimension.
        rv.addItemDecoration(new SpacesItemDecoration(this.main.getResources().getDimensionPixelOffset(R.dimen.page_content_margin_vertical)));
        // mBtns stays null when any nested level is missing, so the adapter is then built with
        // null data.
        ButtonAdapter adapter = new ButtonAdapter(mBtns);
        adapter.setOnItemClickListener(this);
        rv.setAdapter(adapter);

        // notify 1 selects the call ringtone plus the call vibrator; any other value gets the once
        // ringtone and no vibrator.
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
    @Override
    public void destroy() {
        // Teardown stops sound and vibration when the page closes without a button tap.
        this.stopAlert();
    }
    private void stopAlert(){

        // A failure while stopping is logged instead of thrown, so destroy and onItemClick finish
        // normally.
        try {
            if (this.mMediaPlayer != null) {
                // stop is called only while playing; release always follows, and the field is
                // cleared.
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
        ButtonInfo info = (ButtonInfo) adapter.getItem(position);
        // A null item is ignored, and the alert keeps playing.
        if (info == null) {
            return;
        }
        // An open button launches its url through the web core only when both the url and the core
        // exist. Every button type then finishes the activity and stops the alert.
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
     * Open buttons get the rounded filled background with white text; every other type is white
     * with the title_wrap text colour.
     */
    private static class ButtonAdapter extends BaseQuickAdapter<ButtonInfo, BaseViewHolder> {

        public ButtonAdapter(List<ButtonInfo> data) {
            super(R.layout.item_alert_button, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, ButtonInfo item) {

            if (TextUtils.equals(item.getType(), "open")) {
                helper.setText(R.id.btn, item.getTitle()).setBackgroundRes(R.id.btn, R.drawable.round_button_bg).setTextColor(R.id.btn, Color.WHITE);
            } else {
                helper.setText(R.id.btn, item.getTitle()).setBackgroundColor(R.id.btn, Color.WHITE).setTextColor(R.id.btn, ContextCompat.getColor(helper.itemView.getContext(), R.color.title_wrap));
            }
        }
    }

    /**
     * Button model parsed from the btns node by toList. AuxiAlertPopPage reuses it for its own
     * list.
     */
    public static class ButtonInfo extends JsonClass {
        /**button类型标识，open-打开url，其他类型仅关闭*/
        private String type;
        /**按钮文字*/
        private String title;
        /**open时打开的地址*/
        private String url;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
