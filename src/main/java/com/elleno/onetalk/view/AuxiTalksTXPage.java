/*
 * Runs a talk page over a third-party RTC module loaded by class name, and forwards lifecycle,
 * call and stream callbacks to the shared presenter. onLoad turns the RTC_VIDEO setting into
 * resolution options before creating the module. Rendering starts when the module sends "loaded",
 * and makeMeeting joins the room with credentials read from the session's extras.
 */
package com.elleno.onetalk.view;

import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.data.TalkInfo;
import com.elleno.onetalk.util.PageLifecycle;
import com.elleno.onetalk.util.RtcEvent;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.onetalk.util.TalkMultipl3Presenter;
import com.elleno.rtc.third.RtcLayout;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

import org.webrtc.MediaStream;

public class AuxiTalksTXPage extends TalkMultipl3Presenter
        implements AuxiPort, AuxiPost, Runnable , RtcEvent.Callback, PageLifecycle,
                View.OnClickListener, View.OnLongClickListener, PopupMenu.OnMenuItemClickListener, RtcLayout {

    public View onLoad(Object handle, int w, int h, JsonModal data) {
        init(handle, w, h, data);
        // The result of withSession is not used here, unlike in a page that reads a number when no
        // session exists.
        withSession(data);

        if (withShrink(data)) {
            return core;
        }
        renderSynOrCall(data);

        data.put("front", RtcUtil.RTC_FRONT);
        // Settings above 2 pass RTC_VIDEO-2 as the resolution, so 4 gives 2. Settings 1 and 2 also
        // set a fixed video resolution and bitrate. Every setting of 2 or below ends with
        // resolution 3.
        if (RtcUtil.RTC_VIDEO > 2) data.put("resolution", RtcUtil.RTC_VIDEO - 2);
        else {
            if (RtcUtil.RTC_VIDEO == 1) {
                data.put("videoResolution", 104);
                data.put("videoBitrate", 250);
            } else if (RtcUtil.RTC_VIDEO == 2) {
                data.put("videoResolution", 100);
                data.put("videoBitrate", 150);
            }
            data.put("resolution", 3);
        }
        createThrid(data);
        return core;
    }

    public void onCreate() {doCreate();}
    public void onPause() {doPause();}
    public void onResume() {doResume();}
    public void onDestroy() {doDestroy();}
    public String onSession() {return getSid();}
    public boolean onVerify(String data) {return data != null && data.equals(getSid());} //来源是否为当前会话

    public void onMessage(View parent, String content, String from) {
        if (TextUtils.equals(from, "loaded")) {
            // Rendering starts directly on loaded, with no separate readiness callback.
            initRender();
        } else if (TextUtils.equals(from, "back")) {
            handleBack(true);
        } else if (TextUtils.equals(from, "select_user")) {
            inviteNewTalkOnNext(content);
        }
    }

    public void onUpdate(String data, int stat, boolean rtc) {doUpdate(data, stat, rtc);}
    public boolean onCallSyn(String data, String num, int stat) {return doCallSyn(data, num, true);}
    public boolean onCallAck(String data, String num, String ack) {return doCallAck(data, num, ack, true);}
    public void onCallOut(String call, String ref) {doCallOut(call, ref);}
    public void onCallStatus(int type, String data) {doCallStatus(type, data);}

    public void onLocalStream(MediaStream stream) {}
    public void onLocalStream() {doLocalStream();}
    public void onAddRemoteStream(MediaStream stream, String num) {}
    public void onAddRemoteStream(String num) {doAddRemoteStream(num);}
    public void onRemoveRemoteStream(MediaStream stream, String num) {}
    public void onRemoveRemoteStream(String num) {}
    public void onClickVideo(View view) {}

    public void onCreateLocalVideo(ViewGroup holder, View child, String audio) {doCreateLocalVideo(holder, child, audio, false, true);}
    /**
     * Cuts off everything from the last '@', then everything up to and including the last '_', and
     * uses the rest as uid. For example, "room_u1@x" becomes "u1". When no talk matches, one is
     * created with that text as both arguments, or with the current time when the id is null.
     */
    public void onCreateRemoteVideo(ViewGroup holder, View child, String remote) {
        TalkInfo info = null;

        if (remote != null) {
            int pos = remote.lastIndexOf('@');
            if (pos != -1) remote = remote.substring(0, pos);

            int index = remote.lastIndexOf('_');
            if (index != -1) remote = remote.substring(index + 1);

            info = getRemoteTalkByUid(remote);
        }

        if (info == null) {
            if (remote == null) remote = String.valueOf(System.currentTimeMillis());
            info = doCreateRemoteTalk(holder, remote, remote);
        }
        if (info == null) return;
        doCreateRemoteVideo(holder, child, info, false, true);
    }

    @Override
    public void onRemoveRemoteVideo(ViewGroup holder, View child, String id) {
        doRemoveRemoteVideo(holder, child, id, true, false);
    }

    protected String getThirdClass() {return "com.elleno.trtc.TxRtc";}
    protected void makeMeeting() {
        // The three reads sit between ofModal("extras") and pop, so they come from the extras
        // entry of the session.
        session.ofModal("extras");
        String appId = session.optString("trtcAppId");
        String roomId = session.optString("trtcRoomId");
        String userSig = session.optString("trtcUserSig");

        session.pop();

        String uid = ((CoreInfo)main.getSetting()).getUid();
        // Credentials are sent as one tab-separated string, in this order: app id, room id, local
        // uid, user signature.
        rtcThird.callSyn(payload, appId + "\t" + roomId + "\t" + uid + "\t" + userSig);
    }

    protected void onRemoveOldTalkEmpty(String sid, boolean b) {
        // Only a session-based talk sends callOut for the payload here.
        if (session != null) {
            rtcThird.callOut(payload, null);
        }
    }

    public void run() {handleMsg();}
    public void onClick(View view) {handleClick(view);}

    /** 打开小窗口 */
    protected boolean newShrinkWindow(JsonModal conf) {return RtcUtil.shrinksTX(rtcThird, conf);}

    public boolean onLongClick(View view) {showTalkMenu(view, view.getId());return true;}
    public boolean onMenuItemClick(MenuItem item) {return doMenuItemClick(item);}
}
