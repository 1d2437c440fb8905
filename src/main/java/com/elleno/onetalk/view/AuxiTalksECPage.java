/*
 * Drives a talk page over a third-party RTC module loaded by class name, and passes the module's
 * lifecycle, call and stream callbacks to the shared presenter's do* handlers. onLoad reads either
 * a session or a number and call index from the JSON data. The render hooks then queue a
 * background lookup: onRenderSyn queues mapUid, which turns number into a TalkInfo, and
 * onRenderCall queues mapNumber, which fills number from the second talk's uid. Each lookup parses
 * a slash-separated text reply. After the module reports readiness, onBindCallback or makeMeeting
 * places the call. The fields number, isReady and lastMute are shared between these callbacks.
 */
package com.elleno.onetalk.view;

import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.TalkInfo;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.EcSdkHelper;
import com.elleno.onetalk.util.PageLifecycle;
import com.elleno.onetalk.util.RtcEvent;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.onetalk.util.TalkMultipl3Presenter;
import com.elleno.rtc.third.RtcLayout;
import com.elleno.social.CommonUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskReflex;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

import org.webrtc.MediaStream;

public class AuxiTalksECPage extends TalkMultipl3Presenter
        implements AuxiPort, AuxiPost, Runnable, RtcEvent.Callback,
        PageLifecycle, View.OnClickListener, View.OnLongClickListener,
        PopupMenu.OnMenuItemClickListener, RtcLayout {

    /**
     * Number to call or map. It stays null when a session is given, which onLoad passes on as the
     * logout flag. mapNumber may replace it, and onBindCallback gives it a fixed default when it
     * is still null.
     */
    private String number;
    /**
     * Index that answerCall acknowledges. It is read from the data only when there is no session.
     */
    private int callIndex;

    /**
     * isReady keeps the module's reported state for answerTalk. lastMute holds the mute state last
     * shown, so repeated mute_changed messages do not reset the icon.
     */
    private boolean isReady, lastMute;

    private EcSdkHelper ecSdkHelper;

    /**
     * Returns core on every path. When withShrink handles the data, nothing is rendered and no
     * module is created.
     */
    public View onLoad(Object handle, int w, int h, JsonModal data) {
        init(handle, w, h, data);
        // Number and call index are read only when there is no session.
        if (!withSession(data)) {
            number = data.optString("number");
            callIndex = data.optInt("call");
        }
        if (withShrink(data)) {
            return core;
        }
        renderSynOrCall(data);
        if (getLocalTalk().audio) {
            isAudio = true; // 音频版默认语音
        }

        data.put("front", RtcUtil.RTC_FRONT);
        // logout is true exactly when no number was supplied.
        data.put("logout", number == null);

        // Login data is merged into the same JsonModal that createThrid receives, so these puts
        // must come before that call.
        if (session != null) EcSdkHelper.joinLoginData(session, data);
        createThrid(data);
        return core;
    }

    protected void onRenderSyn() {
        if (session == null && number != null) {
            // mapUid is queued by reflection with a 5000 latch limit. payload falls back to the
            // number at once, without waiting for the lookup.
            TaskReflex reflex = new TaskReflex(this, "mapUid");
            TaskDispatcher.pushLatch(reflex, 5000);
            if (payload == null) {
                payload = number;
            }
        }
    }

    protected void onRenderCall() {
        if (session == null) {
            TaskReflex reflex = new TaskReflex(this, "mapNumber");
            TaskDispatcher.pushLatch(reflex, 5000);
        }
    }
    /**
     * Fetches a slash-separated reply for the number. If it has at least two parts and a value is
     * picked, the uid is that value and the name is the first part followed by the number in
     * brackets. For example, "Ann/x/u1" with number 123 gives uid "u1" and name "Ann(123)". The
     * TalkInfo is always appended to talkInfos.
     */
    public void mapUid() {
        TalkInfo info = new TalkInfo();
        String rem = main.getMainHttp().reqText(
                "http://map.example/cgi-bin/cache/map.txt?" + number, null, null);
        if (rem != null) {
            rem = rem.trim();
            if (rem.length() > 0) {
                String[] arr = rem.split("/");
                if (arr.length > 1) {
                    String uid = pickMappedValue(arr);
                    if (uid != null) {
                        info.uid = uid;
                        info.name = arr[0] + "(" + number + ")";
                    }
                }
            }
        }
        // A failed request, an empty reply, a single part or a null pick all leave the name null,
        // so uid and name both fall back to the number.
        if (info.name == null) {
            info.uid = number;
            info.name = number;
        }
        talkInfos.add(info);
    }

    /** 根据uid查找电话号码
     */
    public void mapNumber() {
        // Needs the second TalkInfo, at index 1. With fewer entries nothing changes.
        if (talkInfos.size() < 2) return;
        TalkInfo info = talkInfos.get(1);

        String url = "http://map.example/cgi-bin/cache/map.txt?ec_" + info.uid;
        String acc = main.getMainHttp().reqText(url, null, null);
        if (acc == null) return;
        acc = acc.trim();
        if (acc.length() > 0) {
            String[] arr = acc.split("/");
            if (arr.length > 1) {
                String key = pickMappedValue(arr);
                // A null pick leaves number and name as they were.
                if (key == null) return;
                number = key;
                info.name = arr[0] + "(" + number + ")";

                // With more than three parts and a third part starting with + or @, that part
                // replaces number, while the name keeps the picked value. For example,
                // "Bo/x/+99/k" sets name "Bo(k)" and number "+99".
                if (arr.length > 3 && (arr[2].startsWith("+") || arr[2].startsWith("@"))) {
                    number = arr[2];
                }
            }
        }
    }

    /**
     * Returns the last part unless it is empty or starts with '-'. A negative last part counts
     * back from the end: for parts [a,b,c,-3] it gives index 4-3=1, so "b". An out-of-range
     * offset, or text that is not an integer, gives null.
     */
    private static String pickMappedValue(String[] arr) {
        String last = arr[arr.length - 1];
        if (last.length() == 0) return null;
        if (last.charAt(0) != '-') return last;
        try {
            int i = arr.length + Integer.parseInt(last);
            return i >= 0 && i < arr.length ? arr[i] : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** 在缩小按钮右边添加 白板按钮 */
    private void toggleWhiteboardView() {
        ImageView ivShrink = core.findViewById(R.id.iv_shrink);
        ImageView ivScale = new ImageView(main);
        FrameLayout.LayoutParams shrinkLp = (FrameLayout.LayoutParams) ivShrink.getLayoutParams();
        FrameLayout.LayoutParams scaleLp = AssistUtil.copyLayoutParams(shrinkLp);
        // The new button copies the shrink button's parameters and is moved right by one more
        // margin plus one width. With leftMargin 10 and width 40, it gets 2*10+40 = 60.
        scaleLp.leftMargin *= 2;
        scaleLp.leftMargin += scaleLp.width;

        //白板按钮
        ivScale.setId(R.id.iv_scale);
        ivScale.setImageResource(R.drawable.talk_whiteboard);
        ViewGroup group = (ViewGroup) ivShrink.getParent();
        // Clicks go to ecSdkHelper, so it must exist before this runs.
        ivScale.setOnClickListener(ecSdkHelper);
        group.addView(ivScale, scaleLp);
    }

    protected void onInitTalkView() {
        // The helper is created before the whiteboard button, because the button registers it as
        // its click listener.
        ecSdkHelper = new EcSdkHelper(this);
        toggleWhiteboardView();
    }

    public void onCreate() {doCreate();}
    public void onPause() {doPause();}
    public void onResume() {doResume();}
    public void onDestroy() {doDestroy();}
    public String onSession() {return getSid();}
    public boolean onVerify(String data) {return data != null && data.equals(getSid());} //来源是否为当前会话

    /**
     * Dispatches on the from tag. Tags not listed here are ignored.
     */
    public void onMessage(View parent, String content, String from) {
        if (TextUtils.equals(from, "loaded")) {
            // The loaded tag binds this page as the module's layout and starts the module.
            // Readiness comes back later through onThirdReady.
            rtcThird.bind(this);
            RtcUtil.startThird(main, rtcThird);
        } else if (TextUtils.equals(from, "back")) {
            handleBack(false);
        } else if (TextUtils.equals(from, "select_user")) {
            inviteNewTalkOnNext(content);
        } else if (TextUtils.equals(from, "mute_changed")) {
            // Ignored until the time view exists. Content "1" means muted and anything else means
            // unmuted. The icon changes only when the state differs from lastMute.
            if (mTvTime == null) return;
            boolean muted = "1".equals(content);
            if (muted == lastMute) return;

            lastMute = muted;
            ImageView ivMute = core.findViewById(R.id.iv_mute);
            ivMute.setImageResource(muted ? R.drawable.talk_mute_active : R.drawable.talk_mute);
        } else if (TextUtils.equals(from, "direction")) {
            // "0" and "1" select portrait and landscape. Every other value, null included, sends
            // reverse_landscape.
            if ("0".equals(content)) {
                rtcThird.callAck("cmd", "portrait");
            } else if ("1".equals(content)) {
                rtcThird.callAck("cmd", "landscape");
            } else {
                rtcThird.callAck("cmd", "reverse_landscape");
            }
        }
    }

    public void onUpdate(String data, int stat, boolean rtc) {doUpdate(data, stat, rtc);}
    public boolean onCallSyn(String data, String num, int stat) {return doCallSyn(data, num, true);}

    /** 呼叫返回 */
    public boolean onCallAck(String callid, String reason, String data) {
        // A "*" call id together with data "21" cancels the talk and returns false, instead of
        // handing the ack to doCallAck.
        if ("*".equals(callid) && "21".equals(data)) {
            cancelTalk("通话加入失败");
            return false;
        } else {
            return doCallAck(callid, reason, data, true);
        }
    }
    public void onCallOut(String callid, String reason) {doCallOut(callid, reason);}
    public void onCallStatus(int type, String data) {doCallStatus(type, data);}
    protected void onStatusOfOthers(int type, String data) {
        if (ecSdkHelper != null) ecSdkHelper.onStatusOfOthers(type, data);
    }

    public void onLocalStream(MediaStream stream) { doLocalStream(); }
    public void onLocalStream() {doLocalStream();}
    public void onAddRemoteStream(String num) {
        // Before any render exists, the local talk and the second remote talk both get head(true,
        // 1) before the stream is added.
        if (!hasRender) {
            TalkInfo info = getLocalTalk();
            if (info != null) info.head(true, 1);
            info = getRemoteTalk(1);
            if (info != null) info.head(true, 1);
        }
        doAddRemoteStream(num);
    }

    protected void onStartTimer() {
        // Rotation is set up only after rendering has started and when RTC_ROTATE is on.
        if (hasRender && RtcUtil.RTC_ROTATE) {
            main.startOrientation();
            main.setRotateScreen(true);
            main.setLockLandscape(true);
        }
    }

    public void onAddRemoteStream(MediaStream stream, String num) {}
    public void onRemoveRemoteStream(MediaStream stream, String num) {}
    public void onRemoveRemoteStream(String num) {doRemoveRemoteStream(num);}
    public void onClickVideo(View view) {}

    public void onCreateLocalVideo(ViewGroup holder, View child, String audio) {doCreateLocalVideo(holder, child, audio, false, true);}
    /**
     * Finds the TalkInfo for a holder id. "remote" maps to the second talk. An id containing '_'
     * uses the text after the last '_' as uid, with '$' turned into '-'. If nothing is found, a
     * talk is created: for "v_a$b" the name part is "v" and the key is "a-b", and a null id uses
     * the current time for both.
     */
    public void onCreateRemoteVideo(ViewGroup holder, View child, String remote) {
        TalkInfo info = null;
        if ("remote".equals(remote)) {
            info = getRemoteTalk(1);
        }
        String uid = null;
        int index = -1;
        if (remote != null) { index = remote.lastIndexOf('_'); }
        if (index != -1) {
            uid = remote.substring(index + 1).replace('$', '-');
            info = getRemoteTalkByUid(uid);
        }
        String key;
        if (info == null) {
            if (remote == null) {
                remote = String.valueOf(System.currentTimeMillis());
                key = remote;
            } else if (index != -1) {
                key = remote;
                remote = remote.substring(0, index);
                key = key.substring(index + 1).replace('$', '-');
            } else {
                key = remote;
            }
            info = doCreateRemoteTalk(holder, remote, key);
        }
        // doCreateRemoteTalk's result is checked, so no video is attached when it returns null.
        if (info == null) {
            return;
        }
        doCreateRemoteVideo(holder, child, info, false, true);
    }

    @Override
    public void onRemoveRemoteVideo(ViewGroup holder, View child, String id) {
        doRemoveRemoteVideo(holder, child, id, true, false);
    }

    public void onThirdReady(boolean isReady) {
        // Does nothing once the activity is finishing. Otherwise it stores readiness, then either
        // starts rendering or cancels the talk.
        if (main.isFinishing()) {
            return;
        }
        this.isReady = isReady;
        if (isReady) initRender();
        else cancelTalk("模块初始失败");
    }

    protected void makeMeeting() {
        rtcThird.callSyn(EcSdkHelper.getCallData(session), null);
    }

    protected void onRemoveOldTalkEmpty(String sid, boolean b) {
        // Only a session-based talk sends callOut for the payload here.
        if (session != null) {
            rtcThird.callOut(payload, null);
        }
    }

    protected void onBindCallback() {
        // Without a session, payload becomes the number and the call is placed with call data
        // built from it.
        if (session == null) {
            if (number == null) {
                number = "01234567";
            }
            payload = number;
            rtcThird.callSyn(EcSdkHelper.getCallData(number, true), null);
        }
    }

    protected String getThirdClass() {
        return "com.elleno.ecsdk.EcSdk";
    }
    public void run() {handleMsg();}

    protected boolean isAutoFullTalk() {return true;} //是否自动全屏
    protected void answerCall(boolean rtc) { //确认或拒绝呼叫
        // true acknowledges with a null reason; false sends the reason "22".
        rtcThird.callAck(String.valueOf(callIndex), rtc ? null : "22");
    }

    public void onClick(View view) {handleClick(view);}

    protected void answerTalk() {
        // Answering is refused with a toast until onThirdReady has reported true.
        if (!isReady) {
            CommonUtil.toast("模块正在初始");
        } else {
            super.answerTalk();
        }
    }

    protected void onUpdateMute(boolean muted) {
        // Keeps lastMute in step with mute changes made through the presenter, so a later
        // mute_changed message with the same state is skipped.
        lastMute = muted;
    }

    public boolean onLongClick(View view) {showTalkMenu(view, view.getId());return true;}
    public boolean onMenuItemClick(MenuItem item) {return doMenuItemClick(item);}
}
