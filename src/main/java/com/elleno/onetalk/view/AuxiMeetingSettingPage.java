/*
 * Pre-join settings page for a meeting: the user enters or views a meeting code and password and
 * toggles audio-only and mute before entering. onLoad reads the codes, schedule id and params and
 * inflates the page; initView then decides which fields show and seeds the two toggles. The enter
 * button takes one of three paths. An existing event uid is checked through the dispatched task
 * pair onEventStart/onEventEnd, a schedule eid opens through LiveUtil, and a typed code goes
 * through onJoinMeetingStart/onJoinMeetingEnd. The nested ChatMeeting chains AjwxUtil callbacks to
 * join or start a meeting for a chat.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.elleno.app.CoreActivity;
import com.elleno.net.NetReqBody;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.ChatHandler;
import com.elleno.onetalk.util.LiveUtil;
import com.elleno.onetalk.util.RtcSession;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskSafeRef;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.PressImageView;

public class AuxiMeetingSettingPage implements AuxiPort, AuxiPost, View.OnClickListener{

    private CoreActivity main;

    private CoreModal modal;

    /**
     * A true value is drawn with the switch_off image, the same mapping onClick uses when
     * toggling.
     */
    private boolean isAudio;//音频会议

    private boolean isMute;//静音

    /**
     * Set just before a task pair is pushed and cleared in onEventEnd or onJoinMeetingEnd; an
     * enter tap while it is set returns early.
     */
    private boolean isLock;//连点锁

    private JsonModal params;

    /**
     * Assigned only when params has no "uid"; the copy handler and the typed-code path are
     * reachable only in that case.
     */
    private EditText etMeetingCode;

    private EditText etMeetingPwd;

    private String mAccessCode;

    private String mPinCode;

    private String eid;//日程id

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal dataIn) {
        modal = new CoreModal(handle);
        main = modal.getMain();
        mAccessCode = dataIn.optString("accessCode");
        mPinCode = dataIn.optString("pinCode");
        eid = dataIn.optString("eid");
        params = dataIn.optModal("params");
        View view = modal.getScaledLayout(R.layout.auxi_meeting_setting_page);
        // Clicks on the page background fall to onClick's default branch, which hides the soft
        // keyboard.
        view.setOnClickListener(this);
        view.setTag(getClass().getSimpleName());
        initView(view);
        // The inflated root must be an AuxiLayout; making this object its agency routes the page's
        // messages to onMessage.
        AuxiLayout page = (AuxiLayout) view;
        page.setAgency(this);
        return view;
    }

    private void initView(View view){
        PressImageView switchAudio = view.findViewById(R.id.switch_audio);
        PressImageView switchMute = view.findViewById(R.id.switch_mute);
        // A "uid" in params means an existing event is being entered, so no code or password is
        // asked for.
        if(params != null && params.exist("uid")){
            view.findViewById(R.id.ll_meeting_code).setVisibility(View.GONE);
            view.findViewById(R.id.ll_meeting_pwd).setVisibility(View.GONE);
        }else{
            etMeetingCode = view.findViewById(R.id.et_meeting_code);
            etMeetingPwd = view.findViewById(R.id.et_meeting_pwd);
            if(mAccessCode != null){
                // Without eid, the code and password are prefilled and stay editable. With eid,
                // the code is read-only with a copy icon and the password row is hidden.
                if(eid == null){
                    etMeetingCode.setText(mAccessCode);
                    etMeetingPwd.setText(mPinCode);
                }else{
                    etMeetingCode.setText(mAccessCode);
                    etMeetingCode.setFocusable(false);
                    etMeetingCode.setFocusableInTouchMode(false);
                    view.findViewById(R.id.ll_meeting_pwd).setVisibility(View.GONE);
                    view.findViewById(R.id.iv_copy).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.iv_copy).setOnClickListener(this);
                }
            }else{//日程过来的隐藏会议信息
                if(eid != null){
                    view.findViewById(R.id.ll_meeting_code).setVisibility(View.GONE);
                    view.findViewById(R.id.ll_meeting_pwd).setVisibility(View.GONE);
                }
            }
        }
        // A "mode" or "mute" value in params wins over the saved preference, which is read only
        // when params lacks that key; for example, params {"mode":0} gives isAudio false even if
        // meeting_mode was saved true.
        if(params != null && params.exist("mode")){
            if(params.optInt("mode") == 1)
                isAudio = true;
        }else{
            if (main.getMainPref().getBoolean("meeting_mode", false))
                isAudio = true;
        }
        if(isAudio)
            switchAudio.setImageResource(R.drawable.switch_off);
        if(params != null && params.exist("mute")){
            if(params.optInt("mute") == 1) {
                isMute = true;
                switchMute.setImageResource(R.drawable.switch_off);
            }
        }else{
            if (main.getMainPref().getBoolean("meeting_mute", false)){
                isMute = true;
                switchMute.setImageResource(R.drawable.switch_off);
            }
        }
        if(isMute)
            switchMute.setImageResource(R.drawable.switch_off);
        switchAudio.setOnClickListener(this);
        switchMute.setOnClickListener(this);
        view.findViewById(R.id.btn_enter).setOnClickListener(this);
    }


    /**
     * Start half of the TaskSafeRef pushed in onClick: it looks up the event by uid and wraps the
     * reply in an array whose single element lines up with onEventEnd's JsonModal parameter.
     */
    public Object onEventStart(String uid){
        JsonModal eventInfo = main.getMainHttp().reqModal("notice.findEvent", new String[]{uid}, null);
        return new Object[]{eventInfo};
    }

    public void onEventEnd(JsonModal result){
        isLock = false;
        // A null result, or one without liveFlag, is treated as an ended meeting. Otherwise
        // params, already carrying mode and mute from onClick, go to RtcUtil.open.
        if(result != null && result.exist("liveFlag")){
            //liveFlag判断会议是否结束
            RtcUtil.open(modal.getWeb(), params);
        }else{
            CommonUtil.toast("会议已结束");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_copy:
                AssistUtil.clipboard(main, etMeetingCode.getText().toString());
                CommonUtil.toast("复制成功");
                break;
            case R.id.switch_audio://音频会议开关
                // Each toggle flips its field and saves it at once with commit, so the next load
                // without a params override starts from this value.
                isAudio = !isAudio;
                main.getMainEdit().putBoolean("meeting_mode", isAudio).commit();
                ((PressImageView)v).setImageResource(isAudio ? R.drawable.switch_off : R.drawable.switch_on);
                break;
            case R.id.switch_mute://静音开关
                isMute = !isMute;
                main.getMainEdit().putBoolean("meeting_mute", isMute).commit();
                ((PressImageView)v).setImageResource(isMute ? R.drawable.switch_off : R.drawable.switch_on);
                break;
            case R.id.btn_enter:
                // Mode and mute are written into params before the lock check, so onEventEnd opens
                // with the choice in effect at the tap.
                if(params != null && params.exist("uid")){
                    params.put("mode", isAudio ? 1 : 0);
                    params.put("mute", isMute ? 1 : 0);
                    if(isLock)//连点锁
                        return;
                    isLock = true;
                    TaskSafeRef qRef = new TaskSafeRef(this, "onEventStart", new Class[]{String.class},
                            new Object[]{params.optString("uid")}, "onEventEnd", new Class[]{JsonModal.class});
                    TaskDispatcher.push(qRef);
                }else{
                    // A schedule id skips code entry and the lock, and opens directly with the
                    // current toggles.
                    if(!TextUtils.isEmpty(eid)){
                        LiveUtil.open(main, modal.getWeb(), eid, isAudio, isMute);
                        return;
                    }
                    String code = etMeetingCode.getText().toString();
                    String pwd = etMeetingPwd.getText().toString();
                    // Only the code is required; an empty password is allowed and is left out of
                    // the request body.
                    if(TextUtils.isEmpty(code)){
                        CommonUtil.toast("请输入会议号");
                        return;
                    }
                    // This empty modal travels through the task pair and receives mode and mute in
                    // onJoinMeetingEnd.
                    JsonModal param = new JsonModal(false);
                    if(isLock)//连点锁
                        return;
                    isLock = true;
                    // The methods are named by string, so these Class arrays must match the
                    // declared signatures of onJoinMeetingStart and onJoinMeetingEnd.
                    TaskSafeRef qRef = new TaskSafeRef(this, "onJoinMeetingStart",
                            new Class[]{CoreActivity.class, String.class, String.class, JsonModal.class},
                            new Object[]{main, code, pwd, param},
                            "onJoinMeetingEnd", new Class[]{CoreActivity.class,int.class, JsonModal.class, JsonModal.class});
                    TaskDispatcher.push(qRef);
                }
                break;
            default:
                InputMethodManager imm = (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                break;
        }
    }

    public Object onJoinMeetingStart(CoreActivity main, String code, String pwd, JsonModal param){
        JsonModal rtcInfo = new JsonModal(false);
        JsonModal retInfo = new JsonModal(false);
        if(!TextUtils.isEmpty(pwd))
            rtcInfo.put("pinCode", pwd);
        NetReqBody body = new NetReqBody("PUT", rtcInfo);
        // Sends a PUT to "rtc.code" with the code as its argument and an optional pinCode body;
        // the reply fills retInfo and the int is the status. The returned four elements line up
        // with onJoinMeetingEnd's parameters.
        int status = main.getMainHttp().reqData("rtc.code",new String[]{code}, body, retInfo);
        return new Object[]{main,status,retInfo,param};
    }

    public void onJoinMeetingEnd(CoreActivity main,int code, JsonModal retInfo, JsonModal param){
        isLock = false;
        // Status 0 means joined. Mode and mute are read now, so a toggle changed while the request
        // was pending is the one used.
        if(code == 0) {
            param.put("mode", isAudio ? 1 : 0);
            param.put("mute", isMute ? 1 : 0);
            RtcSession.open(main,retInfo, true,param);
        }else{
            main.log.d("rtc join fail: "+code, Logger.LEVEL_WARN);
            String msg = "入会失败";
            // Known failures map to messages; for example, status 5 toasts that the code or
            // password is invalid, and any other nonzero status keeps the generic join failure
            // text.
            switch (code){
                case 4:
                    msg = "需要实名认证开启功能";
                    break;
                case 5:
                    msg = "会议号或密码无效";
                    break;
                case 6:
                    msg = "超出会议用户数限制";
                    break;
                default:
                    break;
            }
            CommonUtil.toast(msg);
        }
    }

    /**
     * Entry point for starting or joining a chat's meeting; params must carry "appsid", and
     * "isAudio" is read when a new meeting is started.
     */
    public static void openChatMeeting(JsonModal params){
        new ChatMeeting(params).checkMeetingToJoin();
    }

    public static class ChatMeeting {
        JsonModal params;

        public ChatMeeting(JsonModal params) {
            this.params = params;
        }
        private void checkMeetingToJoin(){
            JsonModal param = new JsonModal(false);
            param.put("chatId", this.params.opt("appsid"));
            // The name before "@" is the callback method on this object that receives the result,
            // here onMeetingToJoin.
            AjwxUtil.runAjwxTask(CoreActivity.getActivity(-1), "onMeetingToJoin@chat.meetingStatus", param, this);
        }

        public void onMeetingToJoin(Object result){
            // A non-null status result leads to joining through notice.meeting, and null starts a
            // new meeting through chat.meeting.
            if(result != null){
                JsonModal bodyModal = new JsonModal(false);
                // substring(1) drops the first character of the RTC module string, so a value
                // "abc" would be sent as preferModule "bc".
                bodyModal.put("sid", params.opt("appsid") + "?preferModule=" + RtcUtil.getRtcModule().substring(1));
                bodyModal.put("app", "chat");
                bodyModal.put("appsid", params.opt("appsid"));
                AjwxUtil.runAjwxTask(CoreActivity.getActivity(-1), "onMeetingJoin@notice.meeting", bodyModal, this);
            }else{
                JsonModal json = new JsonModal(false);
                json.put("chatId", params.opt("appsid"));
                json.put("preferModule", RtcUtil.getRtcModule().substring(1));
                json.put("mode", params.optBoolean("isAudio") ? 1 : 0);
                AjwxUtil.runAjwxTask(CoreActivity.getActivity(-1), "onMeetingCall@chat.meeting", json, this);
            }
        }

        public void onMeetingJoin(Object result){
            if(result != null){
                JsonModal rtcInfo = (JsonModal) result;
                CoreActivity main = CoreActivity.getActivity(-1);
                // Joining passes true as the third argument, while a newly started meeting in
                // onMeetingCall passes false.
                RtcSession.open(main, rtcInfo, true);
            }
        }

        public void onMeetingCall(Object result){
            if(result != null){
                JsonModal rtcInfo = (JsonModal) result;
                CoreActivity activity = CoreActivity.getActivity(-1);
                CoreInfo setting = activity.getSetting();
                JsonModal content = new JsonModal(false);
                content.put("ctype", 13);
                // Before the session opens, a ctype 13 message naming the starter by nickname is
                // sent to the chat.
                content.put("content", setting.getUserInfo().opt("nickname")+"发起了会议");
                ChatHandler.sendToChat(activity, params.optString("appsid"), 1, content);
                RtcSession.open(activity, rtcInfo, false);
            }
        }
    }

    @Override
    public void onMessage(View view, String dataId, String entry) {
        // The "close_setting" message finishes the whole activity, not only this page.
        if(TextUtils.equals(entry, "close_setting")){
            main.finish();
        }
    }
}
