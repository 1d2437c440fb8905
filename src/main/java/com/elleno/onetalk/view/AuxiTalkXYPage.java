/*
 * Runs a one-to-one call page that drives a separately loaded call module (rtcThird) through the
 * base presenter. onLoad adds the session's cloud host, enterprise id and gain settings to the
 * data, then creates the module. The module's "loaded" message binds this page and starts the
 * module, and onThirdReady either builds the render or closes the page. Calls without a session
 * map uid and number through a lookup text on a background latch, and onBindCallback dials the
 * number as "meeting,password". If the peer drops during an answered session call, onReconnectPeer
 * rejoins the meeting, and reconnectMs and lastMute carry state across that reconnect.
 */
package com.elleno.onetalk.view;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.PageLifecycle;
import com.elleno.onetalk.util.RtcEvent;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.onetalk.util.TalkSingl3Presenter;
import com.elleno.onetalk.util.XYLinkHelper;
import com.elleno.social.CommonUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskReflex;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

import org.webrtc.MediaStream;

/**
 * 通话视频
 *
 */
 public class AuxiTalkXYPage extends TalkSingl3Presenter implements AuxiPort, AuxiPost, Runnable, RtcEvent.Callback, PageLifecycle, View.OnClickListener {
    /**
     * Taken from data only when there is no session, or mapped from uid. Whether it is null
     * changes how content streams are handled in isRemoveRemoteStream and onAddRemoteStream.
     */
    private String number;
    private int callIndex;
    private XYLinkHelper xylinkHelper;
    /**
     * Set by onThirdReady; answerTalk refuses to answer until it is true.
     */
    private boolean isReady;
    /**
     * Last mute state reported through onUpdateMute; onStatusOfConnected reapplies it after a
     * connect or reconnect.
     */
    private boolean lastMute;
    /**
     * Nonzero while a reconnect is pending. It is set in isCallOut and cleared once a remote
     * stream arrives while the timer runs, and it hides the "connecting" toast.
     */
    private long reconnectMs;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        init(handle, width, height, data);
        // Number and call index come from data only when no session exists.
        if (!withSession(data)) {
            number = data.optString("number");
            callIndex = data.optInt("call");
        }
        data.put("multiple", Boolean.valueOf(multiple));
        renderSynOrCall(data);
        // A shrunk window returns early, so no module is created for it.
        if (withShrink(data)) {
            return core;
        }
        if (session != null) {
            if ("pri".equals(session.opt("cloudMode"))) {
                data.putNotCast("cloud", session.opt("host"));
            }
            if (session.exist("enterpriseId")) {
                data.putNotCast("extId", session.opt("enterpriseId"));
            }
        }
        // The enhancer is enabled only from a gain of 0.01 upward; for example, RTC_GAIN 0 gives
        // false.
        data.put("enhancer", Boolean.valueOf(RtcUtil.RTC_GAIN >= 0.01));
        data.put("gain", Integer.valueOf(RtcUtil.getGainMB()));
        createThrid(data);
        return core;
    }

    @Override
    protected void onRenderSyn() {
        if (session == null && number != null) {
            // Mapping does network work, so it is pushed as a latch task with 5000 ms. payload
            // defaults to the number so onSession and onVerify match it.
            TaskDispatcher.pushLatch(new TaskReflex(this, "mapUid"), 5000L);
            if (payload == null) {
                payload = number;
            }
        }
    }

    @Override
    protected void onRenderCall() {
        if (session == null) {
            TaskDispatcher.pushLatch(new TaskReflex(this, "mapNumber"), 5000L);
        }
    }

    public void mapUid() {
        // uid 形如 "名称_编号"，'$' 表示 '-'
        int sep = uid.lastIndexOf('_');
        if (sep != -1) {
            String mapped = uid.substring(sep + 1).replace('$', '-');
            name = uid.substring(0, sep);
            uid = mapped;
            return;
        }
        // Otherwise the number is resolved by a lookup; a reply such as "label/x/y" maps uid to
        // "y" and the name to "label(number)".
        String text = main.getMainHttp().reqText("http://map.example/cgi-bin/cache/map.txt?" + number, null, null);
        if (text != null) {
            String trimmed = text.trim();
            if (trimmed.length() > 0) {
                String[] parts = trimmed.split("/");
                if (parts.length > 1) {
                    String mapped = pickMapped(parts);
                    if (mapped != null) {
                        uid = mapped;
                        name = parts[0] + "(" + number + ")";
                    }
                }
            }
        }
        // Leaves name non-null even when the lookup fails, falling back to uid.
        if (name == null) {
            name = uid;
        }
    }

    public void mapNumber() {
        // Reverse mapping: number is derived from uid. On any failure, number and name stay
        // unchanged.
        String text = main.getMainHttp().reqText("http://map.example/cgi-bin/cache/map.txt?" + uid, null, null);
        if (text != null) {
            String trimmed = text.trim();
            if (trimmed.length() > 0) {
                String[] parts = trimmed.split("/");
                if (parts.length > 1) {
                    String mapped = pickMapped(parts);
                    if (mapped != null) {
                        number = mapped;
                        name = parts[0] + "(" + number + ")";
                    }
                }
            }
        }
    }

    /**
     * The entry after the last slash is the result unless it starts with '-'. Then it is an offset
     * from the end: "A/B/C/-3" has 4 parts, giving index 1, "B". An offset that is out of range or
     * not a number returns null.
     */
    private static String pickMapped(String[] parts) {
        String last = parts[parts.length - 1];
        // 末项以 '-' 开头时为自末尾起的偏移
        if (last.length() > 0 && last.charAt(0) == '-') {
            try {
                int index = parts.length + Integer.parseInt(last);
                if (index >= 0 && index < parts.length) {
                    return parts[index];
                }
            } catch (NumberFormatException e) {
                // 偏移无法解析
            }
            return null;
        }
        return last;
    }

    private void toggleWhiteboardView() {
        // Audio calls drop the whiteboard button; video calls reuse or create it.
        if (isAudio) {
            ImageView iv = core.findViewById(R.id.iv_scale);
            if (iv != null) {
                core.removeView(iv);
            }
        } else {
            // 启用白板功能
            if (xylinkHelper == null) {
                xylinkHelper = new XYLinkHelper(this, 0);
            }
            // The button may outlive a destroyed helper, so its listener is rebound to the current
            // one.
            ImageView existing = core.findViewById(R.id.iv_scale);
            if (existing != null) {
                existing.setOnClickListener(xylinkHelper);
                return;
            }
            ImageView ivShrink = core.findViewById(R.id.iv_shrink);
            ImageView iv = new ImageView(main);
            // Copies the shrink button's params so they stay untouched. The new left margin is
            // 2*margin+width; for example, margin 10 and width 40 give 60, placing the button
            // beside it.
            FrameLayout.LayoutParams lp = AssistUtil.copyLayoutParams((FrameLayout.LayoutParams) ivShrink.getLayoutParams());
            lp.leftMargin *= 2;
            lp.leftMargin += lp.width;
            iv.setId(R.id.iv_scale);
            iv.setImageResource(R.drawable.talk_whiteboard);
            iv.setOnClickListener(xylinkHelper);
            ViewGroup parent = (ViewGroup) ivShrink.getParent();
            parent.addView(iv, lp);
        }
    }
    protected void onInitTalkView() {
        toggleWhiteboardView();
    }
    protected void onSwitchRender() {
        toggleWhiteboardView();
        if (RtcUtil.RTC_ROTATE) {
            main.restoreOrientation();
        }
    }

    protected void onStartTimer() {
        if(hasRender && RtcUtil.RTC_ROTATE){
            main.startOrientation();
            main.setRotateScreen(true);
        }
    }

    protected void disposeRender() {
        super.disposeRender();
        // Nulled so the next toggle creates a fresh helper.
        if(xylinkHelper != null){
            xylinkHelper.onDestroy();
            xylinkHelper = null;
        }
        FixUtil.closeDrawpad();
    }
    protected void onRemoveOthers() {
        super.onRemoveOthers();
        FixUtil.closeDrawpad();
    }
    public void onCreate() {
        doCreate();
    }
    public void onDestroy() {
        doDestroy();
    }
    public void onPause() {
        doPause();
    }
    public void onResume() {
        doResume();
    }
    public String onSession() {
        return payload;
    }
    public boolean onVerify(String payload) {
        return payload != null && payload.equals(this.payload);
    }
    public void onUpdate(String payload, int payl, boolean arg) {
        doUpdate();
    }
    public boolean onCallAck(String uid, String cmd, String type) {
        return doCallAck(uid, cmd, type);
    }
    public void onCallOut(String from, String sdp) {
        doCallOut(from, sdp);
    }

    @Override
    protected boolean isCallOut(String from, String sdp) {
        // Reacts only to the "*"/"-1" offline signal on an answered session call. The toast blames
        // the local side when there is no active network.
        if("*".equals(from) && "-1".equals(sdp) && isAnswered && session != null){
            CommonUtil.toast((AppUtil.hasActiveNetwork(main)?"对方":"您")+"已离线");
            reconnectMs = System.currentTimeMillis();
            // The module is reset and a rejoin is tried after 2000 ms. Returning false skips the
            // base handling of this signal.
            rtcThird.callAck("cmd", "reset");
            delayMsg = new TaskReflex(this, "onReconnectPeer");
            TaskDispatcher.post(delayMsg, 2000L);
            return false;
        }
        return super.isCallOut(from, sdp);
    }

    public void onCallStatus(int arg, String msg) {
        doCallStatus(arg, msg);
    }
    protected void onStatusOfConnecting() {
        // Stays silent while a reconnect is pending.
        if (reconnectMs == 0L) {
            CommonUtil.toast("通话正在连接");
        }
    }

    protected void  onStatusOfConnected() {
        CommonUtil.cancelToast();
        if (isAudio) {
            rtcThird.setVideo(false);
        }
        // Reapplies a mute chosen before connecting. After a reconnect, a failed audio track is
        // shown and recorded as mute.
        if (lastMute) {
            rtcThird.setAudio(false);
        } else if (reconnectMs != 0L && !rtcThird.enableAudioTrack()) {
            // 重连后音轨未能启用时显示为静音
            lastMute = true;
            ImageView iv_mute = core.findViewById(R.id.iv_mute);
            iv_mute.setImageResource(R.drawable.talk_mute_active);
        }
    }

    protected void onStatusOfOthers(int status, String msg) {
        // The helper handles a status first; the base handling runs only when the helper does not
        // consume it.
        if (xylinkHelper != null && xylinkHelper.onStatusOfOthers(status, msg)) {
            return;
        }
        super.onStatusOfOthers(status, msg);
    }

    protected boolean isRemoveRemoteStream(String streamType) {
        // With a number set, non-content streams go to the base rule; content streams, and all
        // streams without a number, are kept.
        if (number != null && (streamType == null || !streamType.startsWith("content@"))) {
            return super.isRemoveRemoteStream(streamType);
        }
        return false;
    }

    @Override
    public void onAddRemoteStream(MediaStream stm, String uid) {
    }

    @Override
    public void onRemoveRemoteStream(MediaStream stm, String uid) {
    }

    public void onAddRemoteStream(String streamType) {
        // Runs only once the call timer runs: it cancels a pending rejoin and ends reconnect mode.
        // A content stream on a call without a number enables the helper's full events.
        if (timerMsg != null) {
            if (delayMsg != null) {
                TaskDispatcher.removeCallbacks(delayMsg);
                delayMsg = null;
            }
            reconnectMs = 0;
            if (xylinkHelper != null && number == null && streamType != null
                    && streamType.startsWith("content@")) {
                xylinkHelper.enableFullEvent();
            }
        }
        doAddRemoteStream(streamType);
    }

    public void onRemoveRemoteStream(String streamType) {
        doRemoveRemoteStream(streamType);
    }

    public void onLocalStream() {
    }

    @Override
    public void onLocalStream(MediaStream stm) {
    }

    @Override
    public boolean onCallSyn(String arg, String msg, int payl) {
        return false;
    }

    public void onThirdReady(boolean arg) {
        // Ignored when the page is already closing.
        if (main.isFinishing()) return;
        isReady = arg;
        if (arg) {
            initRender();
        } else {
            CommonUtil.toast("模块初始失败");
            main.finish();  // 关闭窗口
        }
    }

    public void onReconnectPeer() {
        if (main.isFinishing()) return;
        // Until the connection is back, the same task is reposted every 5000 ms after a check.
        if (RtcUtil.isConnected()) {
            core.log.d("make meeting...", Logger.LEVEL_WARN);
            makeMeeting();
        } else {
            RtcUtil.check();
            TaskDispatcher.post(delayMsg, 5000L);
        }
    }
    protected void makeMeeting() {
        // Meeting number and password are read from the "extras" part of the session; ofModal and
        // pop bracket these two reads.
        session.ofModal("extras");
        String meetingNum = session.optString("meetingNum");
        String password = session.optString("password");
        session.pop();
        rtcThird.callSyn(meetingNum, password);
    }
    protected void onBindCallback() {
        // Dials only calls without a session, using a fixed default when no number was given.
        if (session == null) {
            if (this.number == null) {
                this.number = "10000000000";
            }
            payload = this.number;
            // 号码格式："会议号,密码"
            int dot = this.number.indexOf(',');
            if(dot == -1){
                this.rtcThird.callSyn(this.number, null);
            } else {
                this.rtcThird.callSyn(this.number.substring(0, dot), this.number.substring(dot+1));
            }
        }
    }
    public void run() {
        handleMsg();
    }

    protected void answerCall(boolean answer) {
        // The call index identifies the call; accepting sends null, declining sends "22".
        rtcThird.callAck(String.valueOf(callIndex), answer ? null : "22");
    }
    protected void answerTalk() {
        // Answering before onThirdReady(true) only shows a toast.
        if (!isReady) {
            CommonUtil.toast("模块正在初始");
            return;
        }
        super.answerTalk();
    }

    protected void onUpdateMute(boolean isMute){
        lastMute = isMute;
    }
    protected String getThirdClass() {
        return "com.elleno.talk.XYLink";
    }
    public void onClick(View v) {
        handleClick(v);
    }

    @Override
    protected boolean newShrinkWindow(JsonModal data) {
        // Shrinking is delegated to RtcUtil with the module and data.
        return RtcUtil.shrinkXY(rtcThird, data);
    }

    public void onMessage(View arg, String msg, String type) {
        // Binding comes before starting, so the module's callbacks reach this page.
        if (TextUtils.equals(type, "loaded")) {
            rtcThird.bind(this);
            RtcUtil.startThird(main, rtcThird);

        } else if (TextUtils.equals(type, "back")) {
            handleBack(true);
        } else if (TextUtils.equals(type, "direction")) {
            // "0" maps to portrait, "1" to landscape and any other value to reverse landscape; a
            // local rotate always follows.
            if ("0".equals(msg)) {
                rtcThird.callAck("cmd", "portrait");
            } else if ("1".equals(msg)) {
                rtcThird.callAck("cmd", "landscape");
            } else {
                rtcThird.callAck("cmd", "reverse_landscape");
            }
            rtcThird.callAck("cmd", "rotate_local");

        } else if (TextUtils.equals(type, "close_drawpad")) {//退出云白板
            // After the whiteboard closes, video is turned back on only for video calls.
            if (!isAudio) {
                rtcThird.setVideo(true);//打开视频
            }
        }
    }
    @Override
    protected void createRender() {
        // Front camera and orientation commands are sent before the base render is created.
        rtcThird.callAck("cmd", "front_camera");
        main.setShared("payload", 0);
        rtcThird.callAck("cmd", "orientation"); // 方向
        super.createRender();
    }
}
