/*
 * Runs a call page on a third-party RTC client, whose class name this page supplies, while the
 * shared call flow lives in TalkSingl3Presenter. Lifecycle, click, message and call callbacks
 * mostly forward to the superclass's do* and handle* methods. onLoad initialises the page, may
 * return early when withShrink reports true, and otherwise adds video settings to extra before
 * createThrid. makeMeeting later passes room credentials from the session to rtcThird.
 */
package com.elleno.onetalk.view;

import android.text.TextUtils;
import android.view.View;

import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.util.PageLifecycle;
import com.elleno.onetalk.util.RtcEvent;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.onetalk.util.TalkSingl3Presenter;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

import org.webrtc.MediaStream;

public class AuxiTalkTXPage extends TalkSingl3Presenter implements
        AuxiPort, AuxiPost, Runnable, RtcEvent.Callback, PageLifecycle,
        View.OnClickListener {
    @Override
    public View onLoad(Object handle, int width, int height, JsonModal extra) {
        init(handle, width, height, extra);
        withSession(extra);
        renderSynOrCall(extra);
        if (withShrink(extra)) return core;
        extra.put("front", RtcUtil.RTC_FRONT);
        if (RtcUtil.RTC_VIDEO > 2) {
            extra.put("resolution", RtcUtil.RTC_VIDEO - 2);
        } else {
            if (RtcUtil.RTC_VIDEO == 1) {
                extra.put("videoResolution", 104);
                extra.put("videoBitrate", 250);
            } else if (RtcUtil.RTC_VIDEO == 2) {
                extra.put("videoResolution", 100);
                extra.put("videoBitrate", 150);
            }
            extra.put("resolution", 3);
        }
        createThrid(extra);
        return core;
    }

    @Override
    public void onCreate() {
        doCreate();
    }

    @Override
    public void onDestroy() {
        doDestroy();
    }

    @Override
    public void onPause() {
        doPause();
    }

    @Override
    public void onResume() {
        doResume();
    }

    @Override
    public String onSession() {
        return payload;
    }

    /**
     * A null session never verifies; any other session must equal payload exactly.
     */
    @Override
    public boolean onVerify(String session) {
        return session != null && session.equals(payload);
    }

    @Override
    public void onUpdate(String msg, int code, boolean mic) {
        doUpdate();
    }

    @Override
    public boolean onCallAck(String msg, String payload, String uid) {
        return doCallAck(msg, payload, uid);
    }

    @Override
    public void onCallOut(String msg, String payload) {
        doCallOut(msg, payload);
    }

    @Override
    public void onCallStatus(int code, String msg) {
        doCallStatus(code, msg);
    }

    public void onAddRemoteStream(String userId) {
        doAddRemoteStream(userId);
    }

    public void onLocalStream() {
    }

    public void onRemoveRemoteStream(String userId) {
        doRemoveRemoteStream(userId);
    }


    /**
     * Always returns false.
     */
    @Override
    public boolean onCallSyn(String payload, String msg, int code) {
        return false;
    }


    /**
     * ofModal enters the "extras" object and pop leaves it, so the three reads must stay between
     * them. The peer uid is sent with app id, room id, local user id and signature joined by tabs,
     * in that order.
     */
    @Override
    protected void makeMeeting() {
        session.ofModal("extras");
        String appId = session.optString("trtcAppId");
        String roomId = session.optString("trtcRoomId");
        String userSign = session.optString("trtcUserSig");
        session.pop();
        String userId = ((CoreInfo) main.getSetting()).getUid();
        rtcThird.callSyn(uid, appId + "\t" + roomId + "\t"
                + userId + "\t" + userSign);
    }

    @Override
    public void run() {
        handleMsg();
    }

    @Override
    public void onClick(View v) {
        handleClick(v);
    }

    @Override
    protected String getThirdClass() {
        return "com.elleno.trtc.TxRtc";
    }

    @Override
    protected boolean newShrinkWindow(JsonModal extra) {
        return RtcUtil.shrinkTX(rtcThird, extra);
    }

    /**
     * "loaded" starts rendering and "back" forwards to handleBack(true); other tags are ignored.
     */
    @Override
    public void onMessage(View port, String msg, String tag) {
        if (TextUtils.equals(tag, "loaded")) {
            initRender();
        } else if (TextUtils.equals(tag, "back")) {
            handleBack(true);
        }
    }

    /**
     * The MediaStream variants do nothing here; this class handles stream changes only in its
     * userId overloads.
     */
    @Override
    public void onAddRemoteStream(MediaStream remoteStream, String payload) {
    }

    @Override
    public void onLocalStream(MediaStream localStream) {
    }

    @Override
    public void onRemoveRemoteStream(MediaStream remoteStream, String payload) {
    }
}
