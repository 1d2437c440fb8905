/*
 * Forwards every call event to whatever object RtcThird.RTC_WORKER holds at that moment, as long
 * as it implements RtcEvent.Callback. Each method looks the worker up again, so replacing the
 * worker takes effect from the next event without registering anything anew. When no suitable
 * worker is set, queries answer null or false and notifications are dropped.
 */
package com.elleno.onetalk.util;

import com.elleno.rtc.third.RtcThird;

import org.webrtc.MediaStream;

/**
 * 第三方通话的信令回调: 通话事件交给第三方当前的发送者(RtcThird.RTC_WORKER, 即页面或小窗),
 * 发送者可随页面与小窗切换而更换.
 */
public class RtcWrapper implements RtcEvent.Callback {
    /**
     * Kept only so getThird can return it; none of the callbacks below read it.
     */
    private final RtcThird rtcThird;

    public RtcWrapper(RtcThird rtcThird) {
        this.rtcThird = rtcThird;
    }

    public RtcThird getThird() {
        return rtcThird;
    }

    /**
     * Read on every event instead of cached. instanceof is false for null, so an empty field and a
     * non-callback object both give null.
     */
    private static RtcEvent.Callback worker() {
        Object worker = RtcThird.RTC_WORKER;
        return worker instanceof RtcEvent.Callback ? (RtcEvent.Callback) worker : null;
    }

    @Override
    public String onSession() {
        RtcEvent.Callback cb = worker();
        // With no worker, the session is null.
        return cb == null ? null : cb.onSession();
    }

    @Override
    public void onUpdate(String remoteTid, int remoteCount, boolean callIn) {
        RtcEvent.Callback cb = worker();
        if (cb != null) cb.onUpdate(remoteTid, remoteCount, callIn);
    }

    @Override
    public boolean onVerify(String uid) {
        RtcEvent.Callback cb = worker();
        // Each yes/no check answers false when no worker is set, so it never defaults to true.
        return cb != null && cb.onVerify(uid);
    }

    @Override
    public boolean onCallSyn(String uid, String name, int level) {
        RtcEvent.Callback cb = worker();
        return cb != null && cb.onCallSyn(uid, name, level);
    }

    @Override
    public boolean onCallAck(String uids, String name, String payload) {
        RtcEvent.Callback cb = worker();
        return cb != null && cb.onCallAck(uids, name, payload);
    }

    @Override
    public void onCallOut(String uid, String payload) {
        RtcEvent.Callback cb = worker();
        if (cb != null) cb.onCallOut(uid, payload);
    }

    @Override
    public void onCallStatus(int status, String msg) {
        RtcEvent.Callback cb = worker();
        if (cb != null) cb.onCallStatus(status, msg);
    }

    @Override
    public void onLocalStream(MediaStream stream) {
        RtcEvent.Callback cb = worker();
        if (cb != null) cb.onLocalStream(stream);
    }

    @Override
    public void onAddRemoteStream(MediaStream stream, String streamId) {
        RtcEvent.Callback cb = worker();
        if (cb != null) cb.onAddRemoteStream(stream, streamId);
    }

    @Override
    public void onRemoveRemoteStream(MediaStream stream, String streamId) {
        RtcEvent.Callback cb = worker();
        if (cb != null) cb.onRemoveRemoteStream(stream, streamId);
    }
}
