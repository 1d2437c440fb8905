/*
 * Builds the "more" menu for a live session as a grid of icon-and-title buttons. The entries
 * depend on whether the session is a meeting, on the user's moderator or admin role, and on flags
 * the caller passes in. onLoad reads those flags, initView sets up the RecyclerView grid and then
 * initData fills the adapter; this order matters because initData writes into mAdapter. Each tap
 * first posts "liveBack", then either opens a page or web view itself or forwards the item's type
 * code to the target named by entry. Tapping the root layout also posts "liveBack".
 */
package com.elleno.onetalk.view.tv;

import android.graphics.Color;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.GridSpacesItemDecoration;
import com.elleno.onetalk.util.AudioUtil;
import com.elleno.onetalk.util.LiveUtil;
import com.elleno.onetalk.util.PlusUtil;
import com.elleno.onetalk.view.AuxiLiveMoreView.LiveMoreInfo;
import com.elleno.onetalk.view.AuxiThirdView;
import com.elleno.onetalk.view.CoreModal;
import com.elleno.onetalk.view.X5WebView;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.WebCoreMock;

import java.util.ArrayList;
import java.util.List;

public class AuxiLiveMoreView implements AuxiPort, View.OnClickListener, BaseQuickAdapter.OnItemChildClickListener {
    private CoreModal modal;
    private CoreActivity main;
    private AuxiLayout auxi;

    private RecyclerView recyclerView;
    private LiveMoreAdapter mAdapter;
    /**
     * Number of grid columns, also handed to the spacing decoration so both agree; falls back to 4
     * when missing or 0.
     */
    private int gird;
    private int bottom;
    private boolean isShareScreen;
    private boolean isRecording;
    private boolean isLinking;
    /**
     * Audio state from the caller: -1 means muted (speaker-off icon, "已静音"), 0 means the current
     * route is checked for Bluetooth, and any other value is shown as speaker output.
     */
    private int audio;
    private boolean hasNetCamera;
    /**
     * Current picture-quality layer; 0 makes the quality item offer "开启极速画质" and post "0", any
     * other value offers "开启高清画质" and posts "1".
     */
    private int layer;
    /**
     * Target that item types not handled here are posted to, with the type code as the message.
     */
    private String entry;
    private LiveUtil mLive;
    @Override
    public View onLoad(Object handle, int left, int top, JsonModal data) {
        modal = new CoreModal(handle);
        main = modal.getMain();
        auxi = (AuxiLayout) modal.getScaledLayout(R.layout.aux_left_item);
        auxi.setOnClickListener(this);
        // The LiveUtil comes from the fix view's tag, so it must be set there before this view
        // loads; initData and the click handler both rely on it.
        mLive = (LiveUtil)modal.getFix().getTag();
        JsonModal extra = data.asModal("extras");
        // Flags are only read when the data carries "extras"; otherwise they keep their defaults
        // (false, 0, null) and the menu is built from those.
        if(extra != null){
            gird = data.optInt("gird");
            bottom = modal.getScaledSize(data.optInt("bottom"));
            isShareScreen = data.optBoolean("shareScreen");
            isRecording = data.optBoolean("isRecording");
            layer = data.optInt("layer");
            isLinking = data.optBoolean("isLinking");
            audio = data.optInt("audio");
            hasNetCamera = data.optBoolean("hasNetCamera");
            entry = data.optString("entry");
            data.pop();
        }
        // A zero column count cannot be used by GridLayoutManager, so 4 columns are used instead.
        if(gird == 0){
            gird = 4;
        }
        initView();
        initData();
        auxi.setAgency(this);
        return auxi;
    }

    private void initData() {
        List<LiveMoreInfo> datas = new ArrayList<>();
        // Each LiveMoreInfo carries a numeric type code that onItemChildClick switches on, so a
        // new item needs a matching case there or it is forwarded to entry.
        if(mLive.isMeeting()){
            datas.add(new LiveMoreInfo(4, R.drawable.live_share,"分享"));
            datas.add(new LiveMoreInfo(3, R.drawable.live_whiteboard,"打开白板"));
            datas.add(new LiveMoreInfo(17, R.drawable.live_app,"应用"));
            datas.add(new LiveMoreInfo(7,R.drawable.live_attch,"附件"));
            // Streaming and recording controls appear only for moderators or admins, and the
            // streaming toggle also requires the session's liveFlag to be 2.
            if(mLive.isModerator() || mLive.isAdmin()){
                if(mLive.getSession().optInt("liveFlag") == 2){
                    if(mLive.isLiving()){
                        datas.add(new LiveMoreInfo(11,R.drawable.live_live,"停止直播"));
                    }else{
                        datas.add(new LiveMoreInfo(11,R.drawable.live_live,"开始直播"));
                    }
                }
                // The exact title matters: the adapter colours type 15 red only when the title is
                // "停止录制", so these labels must stay in step with convert.
                if(isRecording){
                    datas.add(new LiveMoreInfo(15,R.drawable.live_record_off,"停止录制"));
                }else{
                    datas.add(new LiveMoreInfo(15,R.drawable.live_record_on,"会议录制"));
                }

            }

            datas.add(new LiveMoreInfo(5,R.drawable.live_clean,"清屏"));
            datas.add(new LiveMoreInfo(9, R.drawable.live_setup,"设置"));
        }else{
            // The speaker item appears only while linked. For example, audio = 0 with a Bluetooth
            // route gives the talk_ai_speaker icon and "蓝牙设备输出", while audio = 0 without one gives
            // the speaker-on icon and "扬声器输出".
            if(isLinking){
                String text;
                int icon = R.drawable.live_speaker_on;
                if(audio == -1){
                    icon = R.drawable.live_speaker_off;
                    text = "已静音";
                }else if(audio == 0){
                    AudioUtil audioUtil = new AudioUtil(main);
                    if(audioUtil.isUsingBle()){
                        icon = R.drawable.talk_ai_speaker;
                        text = "蓝牙设备输出";
                    }else{
                        text = "扬声器输出";
                    }
                }else{
                    text = "扬声器输出";
                }

                datas.add(new LiveMoreInfo(12,icon, text));
            }

            datas.add(new LiveMoreInfo(4, R.drawable.live_share,"分享"));
            if(isLinking){
                if(isShareScreen){
                    datas.add(new LiveMoreInfo(14,R.drawable.live_screen_share,"结束共享"));
                }else{
                    datas.add(new LiveMoreInfo(14,R.drawable.live_screen_share,"共享画面"));
                }

            }
            datas.add(new LiveMoreInfo(7,R.drawable.live_attch,"附件"));
            datas.add(new LiveMoreInfo(5,R.drawable.live_clean,"清屏"));
            // Admins get no report item.
            if(!mLive.isAdmin()){
                datas.add(new LiveMoreInfo(6,R.drawable.live_report,"举报"));
            }
            if(layer == 0){
                datas.add(new LiveMoreInfo(8,R.drawable.live_definition,"开启极速画质"));
            }else{
                datas.add(new LiveMoreInfo(8, R.drawable.live_definition, "开启高清画质"));
            }
        }
        // Replaces whatever list the adapter held before.
        mAdapter.setNewData(datas);
    }

    private void initView() {
        recyclerView =  auxi.findViewById(R.id.rv_customer_data);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)recyclerView.getLayoutParams();
        // bottom was already scaled in onLoad, so it is used here as pixels.
        params.bottomMargin =  bottom;
        recyclerView.setLayoutParams(params);
        GridLayoutManager gridManager = new GridLayoutManager(main,gird);
        recyclerView.setLayoutManager(gridManager);
        // Spacing of 16 global units between cells; the column count must match the layout
        // manager's.
        recyclerView.addItemDecoration(new GridSpacesItemDecoration(WebCoreMock.getGlobalSize(16), gird, false));
        mAdapter = new LiveMoreAdapter();
        // Taps arrive through the child view registered with addOnClickListener in convert, not
        // through whole-row clicks.
        mAdapter.setOnItemChildClickListener(this);
        recyclerView.setAdapter(mAdapter);

    }

    @Override
    public void onClick(View view) {
        modal.post(null,"liveBack");
    }
    /**
     * Opens an auxiliary page on the fix view by key. The extras are param when given, otherwise
     * false. A non-null title is written in the same push/pop span as the extras, which is where
     * AuxiLiveNoticeView reads its title. After the task runs, a "liveBack" entry is pushed on the
     * fix view.
     */
    private void openPage(String viewKey,String title, JsonModal param){
        FixCoreView fix = modal.getFix();
        JsonModal layoutParam = new JsonModal(false);
        layoutParam.put("key",viewKey);
        layoutParam.put("type","$t");
        layoutParam.push("extras",param != null ? param : false);
        if(title != null){
            layoutParam.put("title",title);
        }
        layoutParam.pop();
        AjwxUtil.runAjwxTask(fix, "fix.layout", layoutParam, null);
        fix.pushBack(fix, null, "liveBack");
    }
    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        LiveMoreInfo info = (LiveMoreInfo)(adapter.getItem(position));
        // Posted before the chosen action for every item type, including forwarded ones.
        modal.post(null,"liveBack");
        if(info.getType() == 4){
            // %s is later filled with the event id; non-meeting sessions add "&type=2" before
            // formatting, giving "...shareConference?id=<eid>&type=2".
            String api =  PlusUtil.getResUrl(main,"/#/shareConference?id=%s");
            if(!mLive.isMeeting()){
                api += "&type=2";
            }
            JsonModal layoutParam = new JsonModal(false);
            layoutParam.put("key",X5WebView.class.getSimpleName());
            layoutParam.put("intent","PlusFullScreenActivity");
            layoutParam.put("fadeIn",true);
            layoutParam.put("fadeOut",true);
            layoutParam.push("extra", false);
            layoutParam.put("quickClass", AuxiThirdView.class.getSimpleName());
            layoutParam.put("x5",String.format(api,LiveUtil.getEid()));
            layoutParam.put("hideBg",true);
            layoutParam.pop();
            // The share page opens as a full-screen web view through the web host rather than the
            // fix view, so no "liveBack" entry is pushed for it.
            AjwxUtil.runAjwxTask(modal.getWeb(), "open", layoutParam, null);
        }else if(info.getType() == 6){
            openPage("tv.AuxiLiveReportView","举报",null);
        }else if(info.getType() == 7){
            openPage("tv.AuxiLiveAttachView","附件",null);
        }else if(info.getType() == 8){
            // The toast names the quality switched to: layer 0 posts "0" and shows "极速画质已开启", any
            // other layer posts "1" and shows "高清画质已开启".
            modal.post(layer == 0 ? "0" :"1","select_layer");
            String laterStr = layer != 0 ? "高清" : "极速";
            CommonUtil.toast(String.format("%s画质已开启",laterStr));
        }else if(info.getType() == 9){
            JsonModal layoutParam = new JsonModal(false);
            // The settings page receives the current layer in its extras.
            layoutParam.put("layer",layer);
            openPage("tv.AuxiMeetingSettingView","设置",layoutParam);
        }else if(info.getType() == 12){
            FixCoreView fix = modal.getFix();
            JsonModal ajParams = new JsonModal(false);
            ajParams.put("key","tv.AuxiTalkAudioView");
            ajParams.put("type","$t");
            ajParams.push("extras",false);
            ajParams.put("entry","speaker_ctrl");
            // The audio panel is placed at half the screen width and 12 scaled units from the
            // bottom, and is told whether audio is muted (audio == -1).
            ajParams.put("leftMargin",main.getScreenWidth()/2);
            ajParams.put("bottomMargin",fix.getScaledSize(12));
            ajParams.put("mute",audio == -1);
            ajParams.pop();
            AjwxUtil.runAjwxTask(fix, "fix.layout", ajParams, null);
            fix.pushBack(fix, null, "liveBack");
        } else{
            // Remaining types (3, 5, 11, 14, 15 and 17 from initData) are forwarded as decimal
            // strings to entry; for example, the recording toggle posts "15".
            modal.post(String.valueOf(info.getType()),entry);
        }

    }

    /**
     * Binds LiveMoreInfo items to aux_right_live_more_item cells and lets callers change items in
     * place by type code.
     */
    private static class LiveMoreAdapter extends BaseQuickAdapter<LiveMoreInfo,BaseViewHolder> {
        /**
         * Warning colour, resolved on the first enabled bind; -1 marks it as not yet loaded.
         */
        private int colorRed = -1;
        public LiveMoreAdapter() {
            super(R.layout.aux_right_live_more_item);
        }

        @Override
        protected void convert(BaseViewHolder helper, LiveMoreInfo item) {
            // Enabled items get a click listener on R.id.button; disabled ones are drawn dark grey
            // without one, so tapping them never reaches onItemChildClick.
            if(item.isEnable()){
                if(colorRed == -1){
                    colorRed = mContext.getColor(R.color.plus_warn);
                }
               helper.setImageResource(R.id.icon_id,item.getResId())
                       .setText(R.id.title_id,item.getTitle())
                       .addOnClickListener(R.id.button);
                // Types 11, 14 and 15 turn red only while showing their "stop" title, compared as
                // exact strings.
                if(item.getType() == 11){
                    if(TextUtils.equals(item.getTitle(),"停止直播")){
                        helper.setTextColor(R.id.title_id,colorRed);
                    }else{
                        helper.setTextColor(R.id.title_id,Color.WHITE);
                    }
                }else if(item.getType() == 13){
                    ((ImageView)helper.getView(R.id.icon_id)).setColorFilter(Color.WHITE);
                }else if(item.getType() == 14){
                    if(TextUtils.equals(item.getTitle(),"结束共享")){
                        helper.setTextColor(R.id.title_id,colorRed);
                    }else{
                        helper.setTextColor(R.id.title_id,Color.WHITE);
                    }
                }else if(item.getType() == 15){
                    if(TextUtils.equals(item.getTitle(),"停止录制")){
                        helper.setTextColor(R.id.title_id,colorRed);
                    }else{
                        helper.setTextColor(R.id.title_id,Color.WHITE);
                    }
                }
            }else{
                 // It is used for both the title and the icon tint of
                 // disabled items.
                 int color = Color.DKGRAY;
                 helper.setImageResource(R.id.icon_id,item.getResId())
                         .setText(R.id.title_id,item.getTitle())
                         .setTextColor(R.id.title_id,color);
                ((ImageView)helper.getView(R.id.icon_id)).setColorFilter(color);
            }
            // The button's tag holds the type code whether or not the item is enabled.
            helper.getView(R.id.button).setTag(item.getType());
        }
        /**
         * Toggles only the first item with the given type and redraws that row; with no match,
         * nothing changes.
         */
        public void enableItem(int type,boolean isEnable){
            for(int i = 0;i < mData.size();i++){
                LiveMoreInfo item = getItem(i);
                if(item.getType() == type){
                    item.setEnable(isEnable);
                    notifyItemChanged(i);
                    break;
                }
            }
        }
        /**
         * Unlike enableItem, this updates every item with the type. A resId of -1 or an empty
         * title keeps the old value; for example, update(15, -1, "停止录制") changes only the text,
         * and the next bind colours it red.
         */
        public void update(int type,int resId,String title){
            for(int i = 0;i < mData.size();i++){
                LiveMoreInfo item = getItem(i);
                if(item.getType() == type){
                    if(resId != -1){
                        item.setResId(resId);
                    }
                    if(!TextUtils.isEmpty(title)){
                        item.setTitle(title);
                    }
                    notifyItemChanged(i);
                }
            }
        }
    }
}
