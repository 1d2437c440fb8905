/*
 * Adapts RtcEvent.Callback events for a multi-stream call onto TalkXnMultipl3Presenter helpers,
 * and uses getSid() as the session id. Call requests and answers are forwarded with true as the
 * final flag, where RtcXYShrinks passes false. The MediaStream overloads are empty; the String
 * overloads of onAddRemoteStream and onRemoveRemoteStream do the window work.
 */
package com.elleno.onetalk.util;

import android.view.View;
import android.view.WindowManager;

import com.elleno.rtc.third.RtcThird;
import com.elleno.util.JsonModal;

import org.webrtc.MediaStream;

/** 多流通话协调器 */
public class RtcTXShrinks extends TalkXnMultipl3Presenter implements RtcEvent.Callback {
    /** 构造函数 */
    public RtcTXShrinks(WindowManager windowManager, View first, RtcThird rtc, JsonModal talk) {
        // rtcThird is assigned only after init has returned with the window manager, first view
        // and talk.
        init(windowManager, first, talk); this.rtcThird = rtc;
    }
    @Override protected String getThirdPage() {
        return "AuxiTalksTXPage";
    }

    //---- implements RtcEvent.Callback ----
    /** 获取视频会话标识 */
    @Override
    public String onSession() {
        return getSid();
    }
    /** 检证视频会话是否正确 */
    @Override
    public boolean onVerify(String sid) {
        // A null sid never matches, so callbacks for an unknown session are rejected.
        return sid != null && sid.equals(getSid());
    }
    /** 更新视频通话对象 */
    @Override
    public void onUpdate(String orign, int type, boolean force) {
        doUpdate(orign, type, force);
    }
    /** 视频通话请求(发送方) */
    @Override
    public boolean onCallSyn(String callsid, String orign, int type) {
        // The type argument is not forwarded; doCallSyn receives only the call id, the origin and
        // the flag.
        return doCallSyn(callsid, orign, true);
    }
    /** 视频通话响应(接收方) */
    @Override
    public boolean onCallAck(String orign, String callby, String talks) {
        return doCallAck(orign, callby, talks, true);
    }
    /** 视频通话丢弃 */
    @Override
    public void onCallOut(String reason, String status) {
        doCallOut(reason, status);
    }
    /** 呼叫状态改变 */
    @Override public void onCallStatus(int status, String cause) {
        doCallStatus(status, cause);
    }
    @Override
    public void onLocalStream(MediaStream localStream) {
    }
    public void onLocalStream() {
    }
    @Override
    public void onAddRemoteStream(MediaStream remoteStream, String orign) {
    }
    /** 将远端媒体流加入合适的窗口中 */
    public void onAddRemoteStream(String orign) {
        updateStartedWindow();
    }
    @Override
    public void onRemoveRemoteStream(MediaStream remoteStream, String orign) {
    }
    /** 从窗口中移走远端媒体流 */
    public void onRemoveRemoteStream(String orign) {
        doRemoveRemoteStream(orign);
    }
}
