/*
 * Shows a four-column grid of live-room and meeting actions, chosen from flags in args and the
 * roles and state of the LiveUtil kept as the core view's tag. Each entry is a LiveMoreInfo whose
 * numeric type is the shared key: initMenu assigns it, the adapter writes it onto each cell as a
 * tag, onItemChildClick posts it under the caller's entry and then switches on it, and onMessage
 * finds entries by it. Taps either flip camera, mute or speaker icons in place, or post liveBack
 * and open a follow-up menu.
 */
package com.elleno.onetalk.view;

import android.graphics.Color;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.GridSpacesItemDecoration;
import com.elleno.onetalk.util.LiveUtil;
import com.elleno.social.CommonUtil;
import com.elleno.util.JsonClass;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AuxiLiveMoreView implements AuxiPort, AuxiPost, BaseQuickAdapter.OnItemChildClickListener {

    private CoreModal modal;
    private CoreActivity main;
    private FixCoreView core;
    private LiveUtil mLive;

    /**
     * Camera, mute, speaker and recording flags start from args at load; camera, mute and speaker
     * are then flipped locally on each tap, so they mirror the icons rather than the session.
     */
    private boolean enableCam;
    private boolean isMute;
    private boolean speakOn;
    private boolean isRecording;

    private String entry;
    /**
     * Current stream layer, passed on to the clarity menu and the meeting settings menu.
     */
    private int layer;

    private LiveMoreAdapter mAdapter;


    private boolean isShareScreen;
    private boolean isLinking; // 是否连麦
    private boolean isCamOnly; // 是否仅显示摄像头相关操作


    @Override
    public View onLoad(Object ctx, int w, int h, JsonModal args) {
        modal = new CoreModal(ctx);
        main = modal.getMain();
        core = modal.getFix();
        // The core view's tag must already hold a LiveUtil when this page loads, or this cast
        // fails.
        mLive = (LiveUtil) core.getTag();
        enableCam = args.optBoolean("enableCam");
        isMute = args.optBoolean("self_mute");
        speakOn = args.optBoolean("speakOn");
        layer = args.optInt("layer");
        isShareScreen = args.optBoolean("shareScreen");
        isCamOnly = args.optBoolean("camOnly");
        isRecording = args.optBoolean("isRecording");
        isLinking = args.optBoolean("isLinking");
        entry = args.optString("entry");
        AuxiLayout page = new AuxiLayout(main);
        RecyclerView mRecyclerView = new RecyclerView(main);
        mRecyclerView.setLayoutManager(new GridLayoutManager(main, 4));
        // Spacing is 16 scaled units; the span count 4 matches the GridLayoutManager so the
        // decoration spaces the same columns.
        mRecyclerView.addItemDecoration(new GridSpacesItemDecoration(core.getScaledSize(16), 4, true));
        mAdapter = new LiveMoreAdapter(R.layout.item_live_more, initMenu());
        mAdapter.setOnItemChildClickListener(this);
        mRecyclerView.setAdapter(mAdapter);
        page.addView(mRecyclerView);
        // Registering this page as the agency is how onMessage later receives events with this
        // page as item.
        page.setAgency(this);
        return page;
    }

    /**
     * Returns entries in display order. Example for a moderator in a live room that is living, not
     * camOnly and not linking: camera, switch lens, mute, share, whiteboard, attachment, clear
     * screen, settings, end live.
     */
    private List<LiveMoreInfo> initMenu() {
        List<LiveMoreInfo> entryList = new ArrayList<>();
        if (mLive.isMeeting()) {
            entryList.add(new LiveMoreInfo(4, R.drawable.live_share, "分享"));
            entryList.add(new LiveMoreInfo(14, R.drawable.live_screen_share, isShareScreen ? "结束共享" : "共享屏幕"));
            entryList.add(new LiveMoreInfo(3, R.drawable.live_whiteboard, "打开白板"));
            entryList.add(new LiveMoreInfo(17, R.drawable.live_app, "应用"));
            entryList.add(new LiveMoreInfo(7, R.drawable.live_attch, "附件"));
            if (mLive.isModerator() || mLive.isAdmin()) {
                // liveFlag 2 is the only value that shows the start/stop live entry; onMessage
                // removes or reinserts it when liveFlag changes.
                int flag = mLive.getSession().optInt("liveFlag");
                if (flag == 2) {
                    entryList.add(new LiveMoreInfo(11, R.drawable.live_live, mLive.isLiving() ? "停止直播" : "开始直播"));
                }
                // Icon and title both follow isRecording, and the adapter colours the text red
                // when the title is 停止录制.
                entryList.add(new LiveMoreInfo(15, isRecording ? R.drawable.live_record_off : R.drawable.live_record_on, isRecording ? "停止录制" : "会议录制"));
            }
            entryList.add(new LiveMoreInfo(5, R.drawable.live_clean, "清屏"));
            // Reporting is offered only to participants who are neither moderator nor admin.
            if (!mLive.isModerator() && !mLive.isAdmin()) {
                entryList.add(new LiveMoreInfo(6, R.drawable.live_report, "举报"));
            }
            entryList.add(new LiveMoreInfo(9, R.drawable.live_setup, "设置"));
        } else {
            // camOnly callers get the camera group even when they are not moderators.
            if (mLive.isModerator() || isCamOnly) {
                //主持人
                entryList.add(new LiveMoreInfo(0, enableCam ? R.drawable.live_camera_enable : R.drawable.live_camera_disable, "摄像头"));
                // Lens switching is greyed out while the screen is shared or the camera is off;
                // tapping the camera entry changes this through enableItem.
                entryList.add(new LiveMoreInfo(1, R.drawable.live_switch_camere, "镜头反转", !isShareScreen && enableCam));
                entryList.add(new LiveMoreInfo(2, isMute ? R.drawable.live_mic_off : R.drawable.live_mic_on, "静音"));
                // camOnly returns here, so its menu is exactly camera, lens switch, mute and hang
                // up; hang up reuses type 10, which posts liveBack like end live.
                if (isCamOnly) {
                    entryList.add(new LiveMoreInfo(10, R.drawable.live_hangup, "挂断"));//挂断
                    return entryList;
                }
            }

            entryList.add(new LiveMoreInfo(4, R.drawable.live_share, "分享"));
            // In a live room screen sharing is offered only while linked.
            if (isLinking) {
                entryList.add(new LiveMoreInfo(14, R.drawable.live_screen_share, isShareScreen ? "结束共享" : "共享屏幕"));//shareScreen
            }

            if (mLive.isLiving() && mLive.isModerator()) {
                entryList.add(new LiveMoreInfo(3, R.drawable.live_whiteboard, "打开白板"));
            }
            entryList.add(new LiveMoreInfo(7, R.drawable.live_attch, "附件"));
            if (!mLive.isModerator()) {
                entryList.add(new LiveMoreInfo(8, R.drawable.live_definition, "清晰度"));
            }
            entryList.add(new LiveMoreInfo(5, R.drawable.live_clean, "清屏"));
            if (!mLive.isModerator() && !mLive.isAdmin()) {
                entryList.add(new LiveMoreInfo(6, R.drawable.live_report, "举报"));
            }
            // In a live room settings is role-gated, while the meeting branch always shows it.
            if (mLive.isModerator() || mLive.isAdmin()) {
                entryList.add(new LiveMoreInfo(9, R.drawable.live_setup, "设置"));
            }
            if (mLive.isModerator() && mLive.isLiving()) {//直播中
                entryList.add(new LiveMoreInfo(10, R.drawable.live_end, "结束直播"));//结束直播
            }
        }
        return entryList;
    }

    /**
     * item is the AuxiLayout built in onLoad, whose first child is the RecyclerView; the mute
     * branches below rely on that layout.
     */
    @Override
    public void onMessage(View item, final String data, String type) {
        if (TextUtils.equals(type, "start-live")) {
            // resId -1 keeps the current icon; only the title changes, and the adapter recolours
            // type 11 from its title.
            mAdapter.update(11, -1, "停止直播");
        } else if (TextUtils.equals(type, "stop-live")) {
            mAdapter.update(11, -1, "开始直播");
        } else if(TextUtils.equals(type,"update-online")){
            if (isCamOnly) {
                // data must hold the uid and a camera flag separated by a tab, e.g. "u1\tfalse".
                String[] ss=data.split("\t");
                String uid = ss[0];
                boolean enableCam = Boolean.parseBoolean(ss[1]);
                String myuid = ((CoreInfo) main.getSetting()).getUid();
                // When the local user's camera goes off in camOnly mode the menu closes itself.
                if (TextUtils.equals(uid, myuid) && !enableCam) {
                    modal.post(null,"liveBack");
                }
            }
        } else if (TextUtils.equals(type, "update-live")) {
            if (mLive.isModerator() || mLive.isAdmin()) {
                int flag = mLive.getSession().optInt("liveFlag");
                // liveFlag 0 removes the first type 11 entry and liveFlag 2 inserts one if absent;
                // other values leave the list unchanged.
                if (flag == 0) {
                    for (int i = 0; i < mAdapter.getItemCount(); i++) {
                        if (mAdapter.getItem(i).getType() == 11) {
                            mAdapter.remove(i);
                            break;
                        }
                    }
                } else if (flag == 2) {
                    // Type 11 is kept just before clear screen (type 5), so reaching type 5
                    // without having seen 11 means it is absent, and it is inserted at that index.
                    // If no type 5 entry exists, nothing is added.
                    boolean has = false;
                    for (int i = 0; i < mAdapter.getItemCount(); i++) {
                        LiveMoreInfo liveEntry = mAdapter.getItem(i);
                        if (liveEntry.getType() == 11) {
                            has = true;
                            continue;
                        } else if (liveEntry.getType() == 5) {
                            if (!has) {
                                mAdapter.addData(i, new LiveMoreInfo(11, R.drawable.live_live, !mLive.isLiving() ? "开始直播" : "停止直播"));
                            }
                            break;
                        }
                    }
                }
            }
            // For non-hosts a room-wide muteFlag of 1 forces the mic icon off; this path only
            // mutes and never restores the on icon.
            if (TextUtils.equals(data, "muteFlag") && !mLive.isModerator() && !mLive.isAdmin()) {
                boolean mute = mLive.getSession().optInt("muteFlag") == 1;
                if (mute) {
                    // Walks the attached child views rather than adapter data, matching the cell
                    // whose tag is "2", the mic type the adapter stored as tag.
                    RecyclerView rec = (RecyclerView) ((ViewGroup) item).getChildAt(0);
                    for (int i = 0; i < rec.getChildCount(); i++) {
                        View sub = rec.getChildAt(i);
                        if (TextUtils.equals(String.valueOf(sub.getTag()), "2")) {
                            isMute = true;
                            ((ImageView) ((ViewGroup) sub).getChildAt(0)).setImageResource(R.drawable.live_mic_off);
                            break;
                        }
                    }
                }
            }
        } else if (TextUtils.equals(type, "update-block")) {
            if (!mLive.isModerator() && !mLive.isAdmin() && TextUtils.equals(data, "muteMic")) {
                // Either the room-wide muteFlag or the per-user muteMic counts as muted.
                boolean mute = mLive.getSession().optInt("muteFlag") == 1 || mLive.getSession().optBoolean("muteMic");
                if (mute) {
                    RecyclerView rec = (RecyclerView) ((ViewGroup) item).getChildAt(0);
                    for (int i = 0; i < rec.getChildCount(); i++) {
                        View sub = rec.getChildAt(i);
                        if (TextUtils.equals(String.valueOf(sub.getTag()), "2")) {
                            isMute = true;
                            ((ImageView) ((ViewGroup) sub).getChildAt(0)).setImageResource(R.drawable.live_mic_off);
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        // The type is posted before any local handling, so the receiver sees every tap, including
        // mic taps that are refused below.
        LiveMoreInfo item = (LiveMoreInfo) adapter.getItem(position);
        modal.post(String.valueOf(item.getType()), entry);
        switch (item.getType()) {
            case 0:// 摄像头
                // While the screen is shared, a camera tap changes nothing locally, though it was
                // already posted.
                if (!isShareScreen) {
                    enableCam = !enableCam;
                    ((ImageView) (((ViewGroup) view).getChildAt(0)))
                            .setImageResource(enableCam ? R.drawable.live_camera_enable : R.drawable.live_camera_disable);
                    // 控制镜像反转可选性
                    ((LiveMoreAdapter) adapter).enableItem(1, enableCam);
                }
                break;
            case 2://静音
                if (!mLive.isModerator() && !mLive.isAdmin()) {
                    // This local hides the field: it holds the session block state, and when set
                    // the field and icon stay as they are. Moderators and admins skip the check.
                    boolean isMute = mLive.getSession().optInt("muteFlag") == 1 || mLive.getSession().optBoolean("muteMic");
                    if (isMute) {// 直播中禁音时禁止操作
                        return;
                    }
                }
                isMute = !isMute;
                ((ImageView) (((ViewGroup) view).getChildAt(0)))
                        .setImageResource(isMute ? R.drawable.live_mic_off : R.drawable.live_mic_on);
                break;
            case 3://共享白板
                modal.post(null, "liveBack");
                break;
            case 4://分享
                modal.post(null, "liveBack");
                // Queued on TaskDispatcher: looks up the event by LiveUtil.getEid(), toasts and
                // stops on a null or empty result, otherwise refreshes liveFlag for meetings and
                // scheduleBegin before asking for the share picker.
                TaskDispatcher.push(new Runnable() {
                    @Override
                    public void run() {
                        JsonModal session = main.getMainHttp().reqModal("notice.findEvent", new String[]{LiveUtil.getEid()}, null);
                        if (session == null || session.length() <= 0) {
                            CommonUtil.toast("获取状态失败，请稍后再试!");
                            return;
                        }
                        if (mLive.isMeeting()) {
                            mLive.setSession("liveFlag", session.optInt("liveFlag"));
                        }

                        // begin is a 14-digit year-to-second string; if parsing fails only an
                        // error is logged and scheduleBegin keeps its previous value.
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
                        Date date;
                        try {
                            date = formatter.parse(session.optString("begin"));
                            mLive.setSession("scheduleBegin", date.getTime());
                        } catch (Exception e) {
                            main.log.d("date parse error", Logger.LEVEL_ERROR);
                        }
                        // The share picker mode is "0" for meetings and "2" for live rooms.
                        if(mLive.isMeeting()){
                            modal.post("0", "select_share");
                        }else {
                            modal.post("2", "select_share");
                        }
                    }
                });
                break;
            case 5://清屏
                modal.post(null, "liveBack");
                break;
            case 6://举报
                modal.post(null, "liveBack");
                JsonModal args = new JsonModal(false);
                args.put("text", "选择举报原因");
                mLive.openMenu(core, AuxiLiveReportView.class.getSimpleName(), args, true);
                break;
            case 7://附件
                modal.post(null, "liveBack");
                args = new JsonModal(false);
                args.put("text", "附件");
                if (mLive.isModerator()) {
                    args.push("right", false);
                    args.put("text", "添加");
                }
                args.pop();
                mLive.openMenu(core, AuxiLiveAttachView.class.getSimpleName(), args, true);
                break;
            case 8://清晰度
                modal.post(null, "liveBack");
                args = new JsonModal(false);
                // The layer menu reports its choice under select_layer and starts from the current
                // layer.
                args.put("entry", "select_layer");
                args.put("layer", layer);
                mLive.openMenu(core, AuxiLiveLayerView.class.getSimpleName(), null, false, false, args);
                break;
            case 9://设置
                modal.post(null, "liveBack");
                if (mLive.isMeeting()) {
                    JsonModal meetingInfo = new JsonModal(false);
                    JsonModal head = new JsonModal(false);
                    head.put("text", "设置");
                    meetingInfo.put("head", head);
                    JsonModal showValue = new JsonModal(false);
                    showValue.put("layer", layer);
                    meetingInfo.put("extra", showValue);
                    // maxHeight is 90% of screen height as a double, e.g. a 2000 px screen gives
                    // 1800.0.
                    meetingInfo.put("maxHeight", main.getScreenHeight() * 0.9);
                    mLive.openMenu(core, AuxiLiveMeetingSettingView.class.getSimpleName(), meetingInfo);
                } else {
                    mLive.openMenu(core, AuxiLiveSettingView.class.getSimpleName());
                }
                break;
            case 10:// 结束直播
                modal.post(null, "liveBack");
                break;
            case 12:// 扬声器开关
                speakOn = !speakOn;
                ((ImageView) (((ViewGroup) view).getChildAt(0)))
                        .setImageResource(speakOn ? R.drawable.live_speaker_on : R.drawable.live_speaker_off);
                break;
            case 13:// 应用共享
                modal.post(null, "liveBack");
                break;
            case 14:// 屏幕共享
                modal.post(null, "liveBack");
                break;
            case 15:// 录制
                modal.post(null, "liveBack");
                break;
            case 17:
                modal.post(null, "liveBack");
                mLive.openMenu(core, AuxiLiteAppsView.class.getSimpleName(), (JsonModal)null, true);
                break;
        }
    }

    /**
     * One grid entry: type is the action code shared with the click switch, resId the icon, title
     * the label, and enable whether it is clickable and drawn in colour; the three-argument
     * constructor makes it enabled.
     */
    public static class LiveMoreInfo extends JsonClass {
        private int type;
        private int resId;
        private String title;
        private boolean enable;

        public LiveMoreInfo(int type, int resId, String title) {
            this.type = type;
            this.resId = resId;
            this.title = title;
            this.enable = true;
        }

        public LiveMoreInfo(int type, int resId, String title, boolean enable) {
            this.type = type;
            this.resId = resId;
            this.title = title;
            this.enable = enable;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public int getResId() {
            return resId;
        }

        public void setResId(int resId) {
            this.resId = resId;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public boolean isEnable() {
            return enable;
        }

        public void setEnable(boolean enable) {
            this.enable = enable;
        }
    }

    private static class LiveMoreAdapter extends BaseQuickAdapter<LiveMoreInfo, BaseViewHolder> {
        public LiveMoreAdapter(int layoutResId, List<LiveMoreInfo> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, LiveMoreInfo item) {
            if (item.isEnable()) {
                helper.setImageResource(R.id.iv_icon, item.getResId())
                        .setText(R.id.tv_text, item.getTitle())
                        .setTextColor(R.id.tv_text, Color.BLACK)
                        .addOnClickListener(R.id.ll_live_more);
                ((ImageView) helper.getView(R.id.iv_icon)).clearColorFilter();

                // Types 11 and 14 turn red on their stop titles (停止直播, 结束共享); type 15 colours only
                // the text; types 13 and 17 keep a black icon tint.
                if (item.getType() == 11) {
                    if (TextUtils.equals(item.getTitle(), "停止直播")) {
                        ((ImageView) helper.getView(R.id.iv_icon)).setColorFilter(Color.RED);
                        helper.setTextColor(R.id.tv_text, Color.RED);
                    } else {
                        ((ImageView) helper.getView(R.id.iv_icon)).setColorFilter(Color.BLACK);
                        helper.setTextColor(R.id.tv_text, Color.BLACK);
                    }
                } else if (item.getType() == 13 || item.getType() == 17) {
                    ((ImageView) helper.getView(R.id.iv_icon)).setColorFilter(Color.BLACK);
                } else if (item.getType() == 14) {
                    if (TextUtils.equals(item.getTitle(), "结束共享")) {
                        ((ImageView) helper.getView(R.id.iv_icon)).setColorFilter(Color.RED);
                        helper.setTextColor(R.id.tv_text, Color.RED);
                    } else {
                        ((ImageView) helper.getView(R.id.iv_icon)).setColorFilter(Color.BLACK);
                        helper.setTextColor(R.id.tv_text, Color.BLACK);
                    }
                } else if (item.getType() == 15) {
                    if (TextUtils.equals(item.getTitle(), "停止录制")) {
                        helper.setTextColor(R.id.tv_text, Color.RED);
                    } else {
                        helper.setTextColor(R.id.tv_text, Color.BLACK);
                    }
                }


            } else {
                helper.setImageResource(R.id.iv_icon, item.getResId())
                        .setText(R.id.tv_text, item.getTitle())
                        .setTextColor(R.id.tv_text, Color.GRAY);
                ((ImageView) helper.getView(R.id.iv_icon)).setColorFilter(Color.GRAY);
            }
            // Every cell's container is tagged with its type, which onMessage uses to find the mic
            // cell by tag "2".
            helper.getView(R.id.ll_live_more).setTag(item.getType());
        }

        /**
         * Changes only the first entry with this type, then refreshes that position so convert
         * redraws it enabled or grey.
         */
        public void enableItem(int type, boolean enable) {
            for (int i = 0; i < mData.size(); i++) {
                LiveMoreInfo item = this.getItem(i);
                if (item.getType() == type) {
                    item.setEnable(enable);
                    this.notifyItemChanged(i);
                    break;
                }
            }
        }

        /**
         * Unlike enableItem, this updates every entry with the type; resId -1 or an empty title
         * leave that field as it is, and each match is refreshed even if nothing changed.
         */
        public void update(int type, int resId, String title) {
            for (int i = 0; i < mData.size(); i++) {
                LiveMoreInfo item = this.getItem(i);
                if (item.getType() == type) {
                    if (resId != -1) {
                        item.setResId(resId);
                    }
                    if (!TextUtils.isEmpty(title)) {
                        item.setTitle(title);
                    }
                    this.notifyItemChanged(i);
                }
            }
        }
    }
}
