/*
 * Presents a multi-party call, tracking the local stream URL, the video stream of each remote
 * participant keyed by subsid, and the audio streams currently being received. Call events coming
 * from sub-sessions are filtered out or mapped back to the main session id before the inherited
 * do* helpers handle them. onStatusOfStream parses tab-separated stream lists, updates
 * participants and streams, and posts audio peer creation or removal through RtcUtil, never
 * keeping more than MAX_AUDIO audio streams. callOutTalk decides when the local user has left and
 * tears the call down. The constructor starts an orientation listener, used only when the camera
 * combiner is in mode 2, that switches capture on rotation; removeWindow stops it. onRestore saves
 * state under the keys that onInit reads.
 */
package com.elleno.onetalk.util;

import android.content.Context;
import android.text.TextUtils;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.data.TalkInfo;
import com.elleno.rtc.third.RtcThird;
import com.elleno.social.CommonUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.webrtc.MediaStream;

public class RtcORShrinks extends TalkXnMultipl3Presenter implements RtcEvent.Callback {
    public RtcORShrinks(WindowManager window, View view, RtcThird rtcThird, JsonModal args) {
        init(window, view, args);
        this.rtcThird = rtcThird;
        // The listener itself is created about one second later on the dispatcher; only the
        // starting direction is set right away.
        this.startOrientation(view.getContext());
    }

    private String localStreamUrl; //本端视频流URL
    /**
     * Gives the current stream URL of each participant; createPeer checks against it to skip stale
     * peer ids.
     */
    private HashMap<String, String> streams; //全部参会方的视频流，subsid->streamUrl
    /**
     * Never grows past MAX_AUDIO entries.
     */
    private HashMap<String, String> audioPeers; //当前正在接收的音频流映射，subsid->其流的streamUrl
    private List<String> subStreams;
    private int scene;

    @Override
    protected void onInit(JsonModal init) {
        this.localStreamUrl = init.optString("localStreamUrl");
        if (init.asModal("streams") != null) {
            // The cast expects toMap to return a HashMap. When the key is absent the field stays
            // null, while onStatusOfStream uses streams and audioPeers without null checks.
            this.streams = (HashMap)init.toMap(null); //key is subsid, value is streamUrl;
            init.pop();
        }
        if (init.asModal("audioPeers") != null) {
            this.audioPeers = (HashMap)init.toMap(null); //同上
            init.pop();
        }
        if (init.asModal("subStreams") != null) {
            this.subStreams = init.toList(String.class);
            init.pop();
        }
        // Defaults to 0 when absent.
        this.scene = init.optInt("scene", 0);
    }

    @Override
    public String onSession() {
        return getSid();
    }

    @Override
    public boolean onVerify(String sid) {
        if (sid == null) return false;
        return sid.equals(this.getSid());
    }

    @Override
    public void onUpdate(String from, int height, boolean landscape) {
        // Only video calls react, and updates coming from a known sub-session are ignored.
        if (!isAudio && !isSubsid(from)) {
            this.doUpdate(from, height, landscape);
        }
    }

    @Override
    public boolean onCallSyn(String from, String media, int level) {
        // The level argument is not used; false is always passed on.
        return this.doCallSyn(from, media, false);
    }

    @Override
    public boolean onCallAck(String sid, String media, String message) {
        if (message != null) {
            // An ack that carries a message from a known sub-session is dropped here and is not
            // handled.
            if (isSubsid(sid)) return false;
        }
        // Ids ending with the local uid are mapped back through getSid, and two message codes are
        // rewritten: "21" becomes empty and "22" becomes "14".
        if (sid.endsWith(getLocalTalk().uid)) {
            sid = getSid(sid);
            if (TextUtils.equals(message, "21")) {
                message = "";
            } else if (TextUtils.equals(message, "22")) {
                message = "14";
            }
        }
        return this.doCallAck(sid, media, message, false);
    }


    @Override
    public void onCallOut(String sid, String message) {
        if (isSubsid(sid)) return;
        if (sid.endsWith(getLocalTalk().uid)) {
            sid = getSid(sid);
        }
        // doCallOut runs only when callOutTalk did not already end the whole call.
        if (!this.callOutTalk(getSubSid(sid))) {
            this.doCallOut(sid, message);
        }
    }
    /**
     * Returns true after tearing down when the local user is effectively the last one left. With
     * an empty subsid, the local talk must be first in talkInfos. With two talks, the local one
     * must be first and the second uid must equal subsid, so [local, B] with "B" ends the call.
     * With one talk, it must be the local one.
     */
    protected boolean callOutTalk(String subsid) {
        boolean left = false;
        if (TextUtils.isEmpty(subsid)) {
            if (talkInfos.get(0) == getLocalTalk()) {
                left = true;
            }
        } else if (talkInfos.size() == 2) {
            if (talkInfos.get(0) == getLocalTalk() && TextUtils.equals(talkInfos.get(1).uid, subsid)) {
                left = true;
            }
        } else if (talkInfos.size() == 1 && talkInfos.get(0) == getLocalTalk()) {
            left = true;
        }
        if (left) {
            CameraCombiner camera = com.elleno.onetalk.util.OneRtc.getCameraCombiner(rtcThird);
            if (camera != null) {
                // The camera combiner is destroyed and unregistered before the third-party binding
                // is shrunk and unbound, and only then is the window removed.
                camera.onDestroy();
                com.elleno.onetalk.util.OneRtc.setCameraCombiner(rtcThird, null);
            }
            rtcThird.shrinks(null);
            rtcThird.unbind();
            this.removeWindow();
            CommonUtil.toast("通话已结束");
            return true;
        }
        return false;
    }

    @Override
    protected void onStatusOfOthers(int type, String message) {
        // The message plus the session id is stored as shared "payload" on the activity before the
        // remote SDP is requested, so the handler of that request can find it.
        if (type == -10) { //拉取对端的SDP;
            JsonModal ret = new JsonModal(message);
            ret.put("sid", getSid());
            CoreActivity.getActivity(-1).setShared("payload", ret);
            rtcThird.callAck("cmd", "reqRemoteSdp");
        }
    }

    @Override
    protected void onStatusOfStream(String message) {
        String uid = talkInfos.get(0).uid; //此处放置本地uid
        HashMap<String, Boolean> valid;
        // A leading "@" marks a full list: any stored participant stream that does not appear in
        // it is removed after the loop. Without it, only the listed changes are applied.
        if (message.startsWith("@")) {
            valid = new HashMap<>();
            message = message.substring(1);
        } else {
            valid = null; //null表示无需处理删除
        }
        // each entry has 5 fields: layers, removed, uid, name, streamUrl
        String[] items = message.split("\t");
        int len = items.length;
        HashMap<String, String> adds = new HashMap<>();
        // x points at the last field of each group of five; a trailing incomplete group is
        // skipped. With 9 items only x = 4 runs, because x = 9 is not less than 9.
        for (int x=4; x<len; x += 5) {
            int layers = Integer.parseInt(items[x-4]);
            boolean removed = Boolean.parseBoolean(items[x-3]);
            String pUid = items[x-2];
            String pName = items[x-1];
            String pStream = items[x];
            // The layer count is recorded for every entry, including the local one.
            OneRtc.setLayerCount(rtcThird, pStream, layers);
            if (TextUtils.equals(uid, pUid)) { //本端视频
                if (removed) {
                    // A removal clears the local URL only when it names the current one, so an old
                    // stream's removal cannot wipe a newer URL.
                    if (TextUtils.equals(pStream, localStreamUrl)) {
                        localStreamUrl = null;
                    }
                } else {
                    localStreamUrl = pStream;
                }
                continue;
            }
            TalkInfo talkInfo = getRemoteTalkByUid(pUid);
            // An unknown uid becomes a new participant with a generated subsid, appended to
            // talkInfos.
            if (talkInfo == null) {
                talkInfo = new TalkInfo();
                talkInfo.name = pName;
                talkInfo.uid = pUid;
                talkInfo.subsid = genSub(uid, pUid);
                talkInfo.audio = isAudioTalk(talkInfo.subsid);
                talkInfos.add(talkInfo);
            }
            String subsid = talkInfo.subsid;
            if (valid != null) {
                valid.put(subsid, true);
            }
            if (removed) {
                // The audio peer is removed for whichever stream is named. The mappings and the
                // participant are dropped only when that stream is still the current one.
                removePeer(getPeerId(TYPE_AUDIO, pStream, subsid));
                if (streams.containsKey(subsid)) {
                    if (TextUtils.equals(pStream, streams.get(subsid))) {
                        streams.remove(subsid);
                        talkInfos.remove(talkInfo);
                    }
                }
                if (audioPeers.containsKey(subsid)) {
                    if (TextUtils.equals(pStream, audioPeers.get(subsid))) {
                        audioPeers.remove(subsid);
                    }
                }
            } else {
                if (streams.containsKey(subsid)) {
                    String xid = getStreamUrl(subsid);
                    if (TextUtils.equals(pStream, xid)) {
                        // The same stream is already known, so nothing changes and it is not
                        // queued for a new peer.
                        continue;
                    }
                    // A changed stream first loses the audio peer and the audio mapping of its
                    // previous URL.
                    removePeer(getPeerId(TYPE_AUDIO, xid, subsid));
                    if (audioPeers.containsKey(subsid)) {
                        if (TextUtils.equals(xid, audioPeers.get(subsid))) {
                            audioPeers.remove(subsid);
                        }
                    }
                }
                streams.put(subsid, pStream);
                // Peers are created only after pruning, so the MAX_AUDIO check sees the final
                // count.
                adds.put(subsid, pStream); //add to audios;
            }
        }
        if (valid != null) {
            Iterator<String> iter = streams.keySet().iterator();
            while (iter.hasNext()) {
                String subsid = iter.next();
                if (!valid.containsKey(subsid)) {
                    // Here subsid has no "@", so getStreamUrl returns the stored URL while the
                    // entry still exists; that is why iter.remove comes after this call.
                    removePeer(getPeerId(TYPE_AUDIO, subsid, subsid));
                    iter.remove();
                    audioPeers.remove(subsid);
                }
            }
        }
        // HashMap order decides which new streams get a peer once the cap is reached.
        for (Map.Entry<String, String> en : adds.entrySet()) {
            String subsid = en.getKey();
            String streamUrl = en.getValue();
            // Creation stops once MAX_AUDIO peers are in use.
            if (audioPeers.size() >= MAX_AUDIO) break;
            if (!audioPeers.containsKey(subsid) || !audioPeers.containsValue(streamUrl)) {
                audioPeers.put(subsid, streamUrl);
                createPeer(getPeerId(TYPE_AUDIO, streamUrl, subsid));
            }
        }
    }
    private static final int MAX_AUDIO = 20; //最多同时创建20路音频
    private static final String TYPE_AUDIO = "a:";

    /**
     * For a peer id such as "a:url1@s2" this returns "url1". A plain subsid maps to its stored
     * URL, or else to itself, so a bare URL passes through unchanged.
     */
    private String getStreamUrl(String subsid) {
        int x = subsid.indexOf("@");
        if (x != -1) {
            return subsid.substring(2, x); //[a|v]:url@subsid
        } else {
            return streams.containsKey(subsid) ? streams.get(subsid) : subsid; //subsid
        }
    }
    private void createPeer(final String peerId) {
        String subsid = getSubSid(peerId);
        // A peer id whose URL differs from the participant's current stream is stale and gets no
        // init message.
        if (streams.containsKey(subsid)) {
            if (!TextUtils.equals(getStreamUrl(peerId), streams.get(subsid))) {
                return;
            }
        }
        RtcUtil.post(new Runnable() {
            @Override
            public void run() {
                JsonModal message = new JsonModal(false);
                message.put("from", peerId);
                message.put("type", "init");
                RtcUtil.runPeerMessage(message.toGeneric());
            }
        });
    }
    private void removePeer(final String peerId) {
        RtcUtil.post(new Runnable() {
            @Override
            public void run() {
                RtcUtil.removePeer(peerId);
            }
        });
    }
    private String getPeerId(String type, String streamUrl, String subsid) {
        StringBuilder builder = new StringBuilder();
        // For example, ("a:", "url1", "s2") with "url1" not a key gives "a:url1@s2".
        builder.append(type).append(getStreamUrl(streamUrl));
        if (!TextUtils.isEmpty(subsid)) {
            builder.append("@").append(subsid);
        }
        return builder.toString();
    }

    @Override
    protected TalkInfo getRemoteTalk(String subsid) {
        TalkInfo ret = super.getRemoteTalk(subsid);
        if (ret != null) return ret;
        // Falls back to a match by uid when the subsid lookup finds no one.
        return getRemoteTalkByUid(subsid);
    }

    @Override
    protected String getSubName(String subsid) {
        int len = talkInfos.size();
        // Starts at 1 to skip the local entry, and matches on either a subsid or a uid suffix.
        // When nothing matches, a fixed label is returned.
        for (int x=1;x<len;x++) {
            TalkInfo talkInfo = talkInfos.get(x);
            if (talkInfo.subsid == null) continue;
            if (subsid.endsWith(talkInfo.subsid) || subsid.endsWith(talkInfo.uid)) {
                return talkInfo.name;
            }
        }
        return "成员";
    }

    private boolean isSubsid(String sid) {
        // Uses the parent lookup directly, so a uid alone does not count as a sub-session.
        return super.getRemoteTalk(getSubSid(sid)) != null;
    }

    @Override
    protected void onRestore(JsonModal ret) {
        super.onRestore(ret);
        ret.put("localStreamUrl", localStreamUrl);
        ret.put("streams", this.streams);
        ret.put("audioPeers", this.audioPeers);
        ret.put("subStreams", subStreams);
        ret.put("scene", scene);
    }

    @Override
    protected void initRender() {
        // No surface is created here, because the multi-party view only needs RtcUtil resumed.
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                RtcUtil.onResume();
            }
        });
    }

    @Override
    protected void removeWindow() {
        super.removeWindow();
        // Stopped after the window is removed so rotation no longer switches capture.
        this.stopOrientation();
    }
    /**
     * Seeded from the screen size in startOrientation before the listener exists.
     */
    private int mDirection = -1; //屏幕方向（0横屏，1竖屏）
    private OrientationEventListener orientationEvent;
    private void startOrientation(final Context context) {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                if (orientationEvent == null && context!=null) {
                    final CameraCombiner combiner = com.elleno.onetalk.util.OneRtc.getCameraCombiner(rtcThird);
                    if (combiner != null && combiner.getMode()==2) {
                        orientationEvent = new OrientationEventListener(context, 3) {
                            @Override
                            public void onOrientationChanged(int x) {
                                int direction = mDirection;
                                // Only narrow bands change the direction: 176–184 gives 1, while
                                // 86–94 and 266–274 give 0. Other angles from 5 to 355 keep the
                                // last value, for example 120. Angles below 5 or above 355,
                                // including the -1 reported when the device lies flat, give 1.
                                if (x >= 5 && x <= 355) {
                                    if (x > 175 && x < 185) {
                                        direction = 1;
                                    } else if (x > 85 && x < 95) {
                                        direction = 0;
                                    } else if (x > 265 && x < 275) {
                                        direction = 0;
                                    }
                                } else {
                                    direction = 1;
                                }
                                if (direction != mDirection) {
                                    // Capture is switched once per actual change, not on every
                                    // sensor reading.
                                    combiner.changeCapture();
                                    mDirection = direction;
                                }
                            }
                        };
                        orientationEvent.enable();
                    }
                }
            }
        }, 1000);
        CoreActivity activity = CoreActivity.getActivity(0);
        // Runs at once: width <= height gives 1, otherwise 0.
        mDirection = (activity.getScreenWidth() <= activity.getScreenHeight()) ? 1 : 0;
    }
    public void stopOrientation() {
        // Safe to call repeatedly; later calls do nothing once the listener is cleared.
        if (orientationEvent != null) {
            orientationEvent.disable();
            orientationEvent = null;
        }
    }

    @Override
    protected String getThirdPage() {
        return "AuxiTalksORPage";
    }

    @Override
    public void onCallStatus(int status, String message) {
        this.doCallStatus(status, message);
    }
    @Override
    public void onAddRemoteStream(MediaStream stream, String sid) {
        this.updateStartedWindow();
    }
    @Override
    public void onRemoveRemoteStream(MediaStream stream, String sid) {
    }
    @Override
    public void onLocalStream(MediaStream stream) {
    }
}
