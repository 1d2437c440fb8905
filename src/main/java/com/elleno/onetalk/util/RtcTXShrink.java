/*
 * Adapts call-event callbacks to the presenter it extends. Session checks use the inherited sid;
 * acks, outgoing calls, status changes and stream removal go to the inherited do* handlers; stream
 * arrival and updates only refresh windows. The constructor runs init with the window manager,
 * view and call info, then stores the third-party handle. Callbacks carrying a MediaStream do
 * nothing, and onCallSyn always returns false.
 */
package com.elleno.onetalk.util;

import android.view.View;
import android.view.WindowManager;

import com.elleno.rtc.third.RtcThird;
import com.elleno.util.JsonModal;

import org.webrtc.MediaStream;

public class RtcTXShrink extends TalkXnSingl3Presenter implements RtcEvent.Callback {

    public RtcTXShrink(WindowManager wm, View shrinkView, RtcThird rtcThird, JsonModal rtcInfo) {
        init(wm, shrinkView, rtcInfo);
        this.rtcThird = rtcThird;
    }

    @Override
    protected String getThirdPage() {
        return "AuxiTalkTXPage";
    }

    @Override
    public String onSession() {
        return sid;
    }

    @Override
    public boolean onVerify(String src) {
        // A null source never matches the session.
        return src != null && src.equals(sid);
    }

    @Override
    public void onUpdate(String src, int mode, boolean clear) {
        updateAudioWindow();
    }

    @Override
    public boolean onCallAck(String node, String uid, String status) {
        return doCallAck(node, uid, status);
    }

    @Override
    public void onCallOut(String src, String dst) {
        doCallOut(src, dst);
    }

    @Override
    public void onCallStatus(int status, String detail) {
        doCallStatus(status, detail);
    }

    @Override
    public void onAddRemoteStream(MediaStream stream, String peerId) {

    }

    public void onAddRemoteStream(String peerId) {
        updateStartedWindow();
    }

    public void onRemoveRemoteStream(String peerId) {
        doRemoveRemoteStream(peerId);
    }

    @Override
    public boolean onCallSyn(String userId, String node, int status) {
        return false;
    }

    @Override
    public void onLocalStream(MediaStream stream) {

    }

    public void onLocalStream() {

    }

    @Override
    public void onRemoveRemoteStream(MediaStream stream, String peerId) {

    }
}
