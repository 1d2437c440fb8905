/*
 * Receives RTC events from PeerManager, logs connection events, and forwards call, status and
 * stream events to an optional Callback. A set Callback marks a call in progress. When no Callback
 * is set, an incoming call request is turned into a JsonModal and opened through RtcUtil on the
 * base layout of the last CoreActivity. The caller gets a busy reply through RtcUtil.callBusy when
 * a call is set up, a system call is running, the Callback declines, or there is no layout to show
 * the call in.
 */
package com.elleno.onetalk.util;

import com.elleno.app.CoreActivity;
import com.elleno.rtc.client.PeerManager;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.view.AuxiModal;

import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

public class RtcEvent implements PeerManager.RtcListener {

    /**
     * Null when no call screen is listening; most forwarding methods do nothing then.
     */
    private Callback callback;

    public Callback getCallback() {
        return callback;
    }
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onConnect(String address) {
        Logger.t("RTC", "client connect: " + address, Logger.LEVEL_WARN);
        RtcUtil.setReady();
    }

    @Override
    public void onDisconnect(Object data) {
        Logger.t("RTC", "client disconnect: " + data, Logger.LEVEL_WARN);
    }

    @Override
    public void onError(Object data) {
        Logger.t("RTC", "client error: " + data, Logger.LEVEL_WARN);
    }

    @Override
    public void onReconnect(int count) {
        Logger.t("RTC", "client reconnect: " + count, Logger.LEVEL_WARN);
    }

    @Override
    public void onTimeout() {
        Logger.t("RTC", "client timeout", Logger.LEVEL_WARN);
    }

    @Override
    public void onCall(String info, String payload, int level) {
        if(this.callback != null)
            this.callback.onUpdate(info, level, payload != null);
    }

    @Override
    public void onCallSyn(String callFrom, String callName, String payload, int level) {
        // A caller id without '@' takes the SMS path and is answered busy at once if any call is
        // in progress.
        boolean isSMS = callFrom.indexOf('@') == -1;

        if(isSMS &&  this.isCalling(callFrom)){
            return;
        }

        CoreActivity act = CoreActivity.getActivity(-1);
        // With no activity or no base layout to open the call in, the caller is told the line is
        // busy.
        boolean callBusy = act == null || act.baseLayout == null;
        if(callBusy){
            RtcUtil.callBusy(callFrom);
            return;
        }

        JsonModal json = new JsonModal(false);
        if(isSMS){
            json.put("syn", payload);
            json.put("name", callName);
        }else{
            int joining = this.isJoining(callFrom, callName, level);
            // -1 means busy was already sent and 1 means the active Callback took the call; only 0
            // goes on to open a new call screen.
            if(joining == -1 || joining == 1)
                return;

            // users come as tab-separated triples: name, uid, subsid
            String[] us = callName.split("\t");
            json.push("users", true);
            // i points at the third item of each triple. For example, "a\t1\tx\tb\t2\ty" splits
            // into six parts and gives two users; leftover parts that do not fill a triple are
            // ignored.
            for(int i = 2; i < us.length; i += 3){
                json.push(false);
                json.put("name", us[i - 2]);
                json.put("uid", us[i - 1]);
                json.put("subsid", us[i]);
                json.pop();
            }
            json.pop();
            json.put("syn", true);
            // A payload beginning with '{' is merged into the object as JSON; any other non-null
            // payload is stored as appsid.
            if(payload != null && payload.charAt(0) == '{')
                LangUtil.join(json.toGeneric(), payload);
            else
                json.put("appsid", payload);
        }
        json.put("payload", callFrom);
        // Level 1 marks the call as audio only.
        if(level == 1)
            json.put("isAudio", true);

        // The call screen is opened on the base layout of the last listed activity.
        AuxiModal ref = new AuxiModal(act.baseLayout);
        RtcUtil.open(ref.getParent(), json);
    }

    @Override
    public void onCallAck(String uids, String name, String payload) {
        if(this.callback != null)
            this.callback.onCallAck(uids, name, payload);
    }

    @Override
    public void onCallOut(String uid, String sid, String payload) {
        if(this.callback != null)
            this.callback.onCallOut(uid, payload);
    }

    @Override
    public void onStatusChanged (
            String newStatus, int pid, String msg) {
        if(this.callback != null){
            // Codes passed on: CONNECTING 0, CONNECTED 1, DISCONNECTED -1, NO_CONNECTION -2,
            // LOCAL_SDP -10, ON_SPEAK -11. The last two return before logging; unknown statuses,
            // or any status with no Callback, are only logged.
            if("CONNECTING".equals(newStatus)){
                this.callback.onCallStatus(0, msg);
            }else if("CONNECTED".equals(newStatus)) {
                this.callback.onCallStatus(1, msg);
            }else if("DISCONNECTED".equals(newStatus)) {
                this.callback.onCallStatus(-1, msg);
            }else if("NO_CONNECTION".equals(newStatus)) {
                this.callback.onCallStatus(-2, msg);
            }else if("LOCAL_SDP".equals(newStatus)) {
                this.callback.onCallStatus(-10, msg);
                return;
            }else if("ON_SPEAK".equals(newStatus)) {
                this.callback.onCallStatus(-11, msg);
                return;
            }
        }
        Logger.t("RTC", String.format("client status %s [%d]: %s",
                newStatus, pid, msg), Logger.LEVEL_WARN);
    }

    @Override
    public void onLocalStream(MediaStream stream) {
        if(this.callback != null)
            this.callback.onLocalStream(stream);
    }

    @Override
    public void onAddRemoteStream(PeerConnection conn,
                                  MediaStream stream, int peerIndex, String info) {
        if(this.callback != null)
            this.callback.onAddRemoteStream(stream, info);
    }

    @Override
    public void onRemoveRemoteStream(PeerConnection conn,
                                     MediaStream stream, int peerIndex, String info) {
        if(this.callback != null)
            this.callback.onRemoveRemoteStream(stream, info);
    }

    /**
     * Returns true after sending busy to the given id when a Callback is set or RtcUtil reports a
     * set-up or system call; otherwise returns false.
     */
    public boolean isCalling(String calleeSid) {
        if(this.callback != null ||
                RtcUtil.isSetup() || RtcUtil.isSystemCalling()){
            // tell the caller that we are busy
            RtcUtil.callBusy(calleeSid);
            return true;
        }
        return false;
    }

    /**
     * Returns -1 after sending busy, 1 when the Callback accepts the join, and 0 when no call is
     * in progress.
     */
    public int isJoining(String uid, String name, int level) {
        if(this.callback != null){
            if(!this.callback.onCallSyn(uid, name, level)){
                RtcUtil.callBusy(uid);
                return -1;
            }
            return 1; // onCallSyn return true mean handled
        }else if(RtcUtil.isSetup() || RtcUtil.isSystemCalling()){
            RtcUtil.callBusy(uid);
            return -1;
        }
        return 0;
    }

    public void callStatus(int status, String text) {
        if(this.callback != null)
            this.callback.onCallStatus(status, text);
    }

    public interface Callback {
        String onSession();
        void onUpdate(String remoteTid, int remoteCount, boolean callIn);

        boolean onVerify(String uid);

        // onCallSyn should return true when join a peer session
        boolean onCallSyn(String uid, String name, int level);
        boolean onCallAck(String uids, String name, String payload);
        void onCallOut(String uid, String payload);
        void onCallStatus(int status, String msg);

        void onLocalStream(MediaStream stream);
        void onAddRemoteStream(MediaStream stream, String streamId);
        void onRemoveRemoteStream(MediaStream stream, String streamId);

    }

}
