/*
 * Presenter for a floating multi-party talk window. init reads the call state from a JsonModal and
 * binds touch handling. The sid helpers split full sids of the form "sid@subsid", and the peer
 * lookups use the parts to find entries in the shared talkInfos list. The doCall* methods update
 * that list as peers join, ack, change audio mode or hang up. restore packs the same state into a
 * JsonModal and reopens the call page, and close runs onClose 100 ms later. Subclasses fill the
 * empty on* hooks.
 */
package com.elleno.onetalk.util;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.TalkInfo;
import com.elleno.social.CommonUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiLayout;
import com.elleno.view.EasyScrollEvent;
import com.elleno.view.WebCoreView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * talk xn presenter - multiple
 *   multiple talk window - presenter - param: TalkInfo
 */
public class TalkXnMultiplePresenter extends TalkXnBasePresenter {

    /**
     * Set once by updateStartedWindow, so the started icon and the start time are applied only on
     * the first call.
     */
    protected boolean mAccepted;
    /**
     * The local entry is the one with a null subsid. Remote lookups skip index 0.
     */
    protected ArrayList<TalkInfo> talkInfos;
    /**
     * Subsids marked as audio-only before their TalkInfo exists. isAudioTalk consumes these marks
     * when the peer is added.
     */
    protected HashMap<String, Boolean> talkAudios;

    protected void init(WindowManager window, View view, JsonModal plist) {
        this.window = window;
        this.view = view;
        event = new EasyScrollEvent(this, true);
        view.setOnTouchListener(event);
        sid = plist.optString("sid");
        // talkInfos is filled only when plist has a "users" entry; otherwise it stays null.
        if (plist.asModal("users") != null) {
            talkInfos = (ArrayList<TalkInfo>) plist.toList(TalkInfo.class);
            plist.pop();
        }
        isSyn = plist.optBoolean("isSyn");
        isAudio = plist.optBoolean("isAudio");
        // isAnswered defaults to true when absent, so the call alert starts only when the caller
        // passes false.
        isAnswered = plist.optBoolean("isAnswered", true);
        millis = plist.optLong("millis");
        appsid = plist.optString("appsid");
        session = plist.optModal("session");
        onInit(plist);

        // Only video windows are cast to AuxiLayout. Icon choice: answered gives the "on" icon;
        // otherwise a synced call gives "in" and any other gives "out".
        if (!isAudio) ((AuxiLayout) view).setAgency(this);
        getImage().setImageResource(isAnswered ? R.drawable.talk_shrink_on :
            (isSyn ? R.drawable.talk_shrink_in : R.drawable.talk_shrink_out));
        if (!isAnswered) startCallAlert();
    }
    protected void onInit(JsonModal plist) {
    }
    protected ImageView getImage() {
        // Expects child 0 of the window view to be the status icon.
        return (ImageView) ((ViewGroup) view).getChildAt(0);
    }

    protected void updateStartedWindow() {
        if (view == null) return;
        // The mAccepted guard makes this run once. The posted task checks view again, because the
        // window may be removed before the task runs. It then resets millis to the time the call
        // started.
        if (mAccepted) return;
        mAccepted = true;
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                if (view == null) return;
                getImage().setImageResource(R.drawable.talk_shrink_on);
                millis = System.currentTimeMillis();
            }
        });
    }
    protected void onStatusOfConnecting() {
        CommonUtil.toast("通话正在连接");
    }
    protected void onStatusOfConnected() {
        CommonUtil.cancelToast();
    }

    //-- peers manage ---------------------------------------------------------
    protected TalkInfo getLocalTalk() {
        int length = talkInfos.size();
        for (int i = 0; i < length; i++) {
            // Returns the first entry without a subsid, or null if every entry has one.
            if (talkInfos.get(i).subsid == null) return talkInfos.get(i);
        }
        return null;
    }
    protected TalkInfo getRemoteTalk(String fsid) {
        int length = talkInfos.size();
        // The loop starts at 1, skipping the local entry. fsid must be non-null, since equals is
        // called on it.
        for (int i = 1; i < length; i++) {
            TalkInfo talk = talkInfos.get(i);
            if (fsid.equals(talk.subsid)) return talkInfos.get(i);
        }
        return null;
    }
    protected TalkInfo getRemoteTalkByUid(String uid) {
        int length = talkInfos.size();
        for (int i = 1; i < length; i++) {
            TalkInfo talk = talkInfos.get(i);
            if (uid.equals(talk.uid)) return talk;
        }
        return null;
    }
    protected TalkInfo getRemoteTalkByNum(String num) {
        int length = talkInfos.size();
        for (int i = 1; i < length; i++) {
            TalkInfo talk = talkInfos.get(i);
            if (talk.num != null && num.equals(talk.num)) return talk;
        }
        return null;
    }
    protected String getSid() {
        // Returns the part before the first '@'. For "abc@x1" this gives "abc", and getSubSid
        // gives "x1". A string with no '@' comes back whole from both methods.
        int index = sid.indexOf('@');
        if (index == -1) return sid;
        return sid.substring(0, index);
    }
    protected String getSid(String fsid) {
        int index = fsid.indexOf('@');
        if (index == -1) return fsid;
        return fsid.substring(0, index);
    }
    protected String getSubSid(String fsid) {
        int index = fsid.indexOf('@');
        if (index == -1) return fsid;
        else return fsid.substring(index + 1);
    }
    protected String getSubName(String fsid) {
        int size = talkInfos.size();
        for (int i = 1; i < size; i++) {
            TalkInfo talk = talkInfos.get(i);
            // Matches by suffix, so a full "sid@subsid" matches its peer. If nothing matches, a
            // generic member label is returned.
            if (talk.subsid != null && fsid.endsWith(talk.subsid))
                return talk.name;
        }
        return "成员";
    }

    //Talk Call - from windows ---------------------------------------------
    protected String genSub(String idOne, String idTwo) {
        // Ordering the pair makes the key independent of argument order: ("a","b") and ("b","a")
        // both hash "b:a" with SHA-1.
        String order = (idOne.compareTo(idTwo) > 0) ?
                (idOne + ":" + idTwo) :
                (idTwo + ":" + idOne);
        return LangUtil.toSHA1(order.getBytes());
    }
    protected void cacheAudioTalk(String subsid) {
        if (talkAudios == null) talkAudios = new HashMap<>();
        talkAudios.put(subsid, Boolean.TRUE);
    }
    protected boolean isAudioTalk(String subsid) { //consumes the cached audio mark
        HashMap<String, Boolean> talkAudios = this.talkAudios;
        // Removing the entry means each cached mark answers true only once.
        return talkAudios != null && talkAudios.remove(subsid) != null;
    }

    //Restore Or Close -----------------------------------------------------
    protected void close() {
        // onClose runs 100 ms later on the dispatcher instead of inline.
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                onClose();
            }
        }, 100);
    }
    protected void onClose() {
    }
    @Override
    protected void restore() {
        // With no activity the window closes. With no web parent, restore returns and nothing
        // changes.
        CoreActivity activity = CoreActivity.getActivity(-1);
        if (activity == null) {
            close();
            return;
        }
        WebCoreView webView = activity.baseLayout.getWebParent();
        if (webView == null) return;
        JsonModal params = new JsonModal(false);
        // "syn" is written only when true. "payload" carries the full sid.
        if (isSyn) params.put("syn", true);
        params.put("users", talkInfos);
        params.put("payload", sid);
        params.put("isAudio", isAudio);
        params.put("isAnswered", isAnswered);
        params.put("millis", millis);
        params.put("appsid", appsid);
        params.put("session", session);
        params.put("isShrink", true);
        onRestore(params);
        RtcUtil.open(webView, params);
    }
    protected void onRestore(JsonModal params) {
    }

    //-- talk calls ----------------------------------------------------------
    protected void doUpdate(String fsid, int fromType, boolean hasReceipt) {
        // Audio calls ignore mode changes. For an unknown peer, an audio mark (fromType 1) is
        // cached for when the peer is added.
        if (isAudio) return;
        String subsid = getSubSid(fsid);
        TalkInfo talkInfo = getRemoteTalk(subsid);
        if (talkInfo == null) {
            if (fromType == 1) { //no remote user yet, remember its audio mode
                cacheAudioTalk(subsid);
            }
            return;
        }
        // The flag flips only when it differs from (fromType == 1), so the net result is audio =
        // (fromType == 1).
        if (fromType == 1 == talkInfo.audio) {
            return;
        } else {
            talkInfo.audio = !talkInfo.audio;
        }
    }

    protected boolean isCallSyn(String fsid) { //return false to skip sending acks
        return true;
    }
    protected boolean doCallSyn(String fsid, String payload, boolean hasReceipt) {
        // Returns false when the session part of fsid is not ours. Otherwise doCallNew fills the
        // sync list with subsids. isCallSyn can then veto the acks after the peers have already
        // been added.
        if (!getSid().equals(getSid(fsid))) return false;
        ArrayList<String> sync = new ArrayList<>(); //sync mode
        doCallNew(fsid, payload, sync, hasReceipt);
        if (!isCallSyn(fsid)) return true;
        doCallSyn(fsid, sync);
        return true;
    }

    protected void doCallNew(String fsid, String payload, ArrayList<String> ack, boolean hasReceipt) {
        TalkInfo info = getRemoteTalk(getSubSid(fsid));
        if (info == null) {
            // The payload holds tab-separated triples of name, uid and subsid. For
            // "A\tu1\ts1\tB\tu2\ts2", the subsids s1 and s2 sit at indexes 2 and 5. Every subsid
            // goes into ack, but TalkInfo entries are created only when hasReceipt is true.
            String[] ss = payload.split("\t");
            for (int i = 2; i < ss.length; i += 3) {
                if (ack != null) ack.add(ss[i]);
                if (!hasReceipt) continue;
                info = new TalkInfo();
                info.name = ss[i - 2];
                info.uid = ss[i - 1];
                info.subsid = ss[i];
                info.audio = isAudioTalk(ss[i]);
                talkInfos.add(info);
            }
        } else {
            // A known peer rejoining has its close flag cleared.
            info.close = false;
        }
    }
    protected void doCallSyn(String fsid, ArrayList<String> ack) { //Syn param: [name uid sid]
        onSendAck(fsid); //ACK Caller
        // Acks the caller fsid, then each listed subsid from index 1 as getSid()+"@"+subsid. The
        // first listed subsid gets no separate ack.
        if (ack == null || ack.size() <= 1) return;
        for (int i = 1; i < ack.size(); i++) {
            String sid = getSid() + "@" + ack.get(i);
            onSendAck(sid); //ACK Other
        }
    }
    protected void onSendAck(String sid) {
        RtcUtil.callAck(sid, null);
    }

    protected boolean doCallAck(String fsid, String payload, String reason, boolean hasReceipt) {
        // A null reason means the peer accepted. Peers from the payload are merged first. Then
        // onAnsweredFirst runs only on the first accept, after the alert stops, and
        // onAnsweredAgain runs on every later accept.
        if (reason == null) {
            if (payload != null) doCallNew(fsid, payload, hasReceipt);
            if (isAnswered) { //accepted, update info
                onAnsweredAgain(fsid, payload, reason);
                return true;
            }
            isAnswered = true;
            stopCallAlert();
            onAnsweredFirst(fsid, payload, reason);
            return true;
        }
        // Any non-null reason shows a toast with the peer's name, picked by code ("21" callOut,
        // "22" reject, "23" busy, anything else a fallback), and returns false.
        if (TextUtils.equals(reason, "21")) { //e: callOut
            CommonUtil.toast(getSubName(fsid) + "已挂断");
        } else if (TextUtils.equals(reason, "22")) { //e: reject
            CommonUtil.toast(getSubName(fsid) + "已拒绝");
        } else if (TextUtils.equals(reason, "23")) { //e: busy
            CommonUtil.toast(getSubName(fsid) + "繁忙中");
        } else {
            CommonUtil.toast(getSubName(fsid) + "不在线");
        }
        return false;
    }
    protected void doCallNew(String fsid, String payload, boolean hasReceipt) {
        TalkInfo info = getRemoteTalk(getSubSid(fsid));
        if (info == null) {
            // Unlike the four-argument version, this returns before splitting the payload when
            // there is no receipt.
            if (!hasReceipt) return;
            String[] ss = payload.split("\t");
            for (int i = 2; i < ss.length; i += 3) {
                info = new TalkInfo();
                info.name = ss[i - 2];
                info.uid = ss[i - 1];
                info.subsid = ss[i];
                info.audio = isAudioTalk(ss[i]);
                talkInfos.add(info);
            }
        } else {
            info.close = false;
        }
    }
    protected void onAnsweredFirst(String fsid, String payload, String reason) {
    }
    protected void onAnsweredAgain(String fsid, String payload, String reason) {
    }

    // callStatus
    protected void onStatusOfStream(String payload) {
    }
    protected void onStatusOfReconnect(String payload) {
    }
    protected void onStatusOfOthers(int callStatus, String payload) {
    }
    protected void doCallStatus(int callStatus, String payload) {
        // -6 and -5 go to the stream and reconnect hooks, -2 shows a failure toast, -1 is ignored,
        // 0 and 1 go to the connecting and connected hooks, and any other code goes to
        // onStatusOfOthers.
        switch (callStatus) {
            case -6:
                onStatusOfStream(payload);
                break;
            case -5:
                onStatusOfReconnect(payload);
                break;
            case -2:
                CommonUtil.toast("通话连接失败");
                break;
            case -1:
                break;
            case 0:
                onStatusOfConnecting();
                break;
            case 1:
                onStatusOfConnected();
                break;
            default:
                onStatusOfOthers(callStatus, payload);
                break;
        }
    }

    protected void doRemoveRemoteStream(String fsid) {
        CommonUtil.toast(getSubName(fsid) + "已挂断");
        // In video calls the departed peer's audio flag is also cleared.
        if (!isAudio) {
            TalkInfo talk = getRemoteTalk(getSubSid(fsid));
            if (talk == null) return;
            talk.audio = false;
        }
    }

    protected void doCallOut(String fsid, String reason) {
        CommonUtil.toast(getSubName(fsid) + "已挂断");
    }
}
