/*
 * Answers RtcEvent.Callback events for a one-to-one call on top of TalkXnSingl3Presenter, and uses
 * the inherited sid field as the session id. Incoming call requests are always refused, and
 * updates only refresh the audio window. Remote stream arrival and removal are handled by the
 * String overloads, while the MediaStream overloads stay empty.
 */
package com.elleno.onetalk.util;

import android.view.View;
import android.view.WindowManager;

import com.elleno.rtc.third.RtcThird;
import com.elleno.util.JsonModal;

import org.webrtc.MediaStream;

/** 一对一视频通话(1:1) */
public class RtcXYShrink extends TalkXnSingl3Presenter implements RtcEvent.Callback {
    /** 构造函数 */
    public RtcXYShrink(WindowManager windowManager, View first, RtcThird rtc, JsonModal talk) {
        init(windowManager, first, talk); this.rtcThird = rtc;
    }
    @Override protected String getThirdPage() {
        return "AuxiTalkXYPage";
    }

    //---- implements RtcEvent.Callback ----
    /** 获取视频会话标识 */
    @Override
    public String onSession() {
        return sid;
    }
    /** 检证视频会话是否正确 */
    @Override
    public boolean onVerify(String sid) {
        // Matching is against the field, so the session stays fixed once init has set sid; a null
        // argument is rejected.
        return sid != null && sid.equals(this.sid);
    }
    /** 更新视频通话对象 */
    @Override
    public void onUpdate(String orign, int type, boolean force) {
        // The origin, type and force arguments are ignored, and every update redraws the audio
        // window the same way.
        updateAudioWindow();
    }
    /** 视频通话请求(发送方) */
    @Override
    public boolean onCallSyn(String callsid, String orign, int type) {
        // Returns false for every call request, whatever its arguments.
        return false;
    }
    /** 视频通话响应(接收方) */
    @Override
    public boolean onCallAck(String orign, String callby, String talks) {
        // Unlike the multi-stream variants, no extra flag is passed to doCallAck here.
        return doCallAck(orign, callby, talks);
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
