/*
 * Implements the RtcThird call engine by handing audio and video track toggles, camera switching
 * and peer queries to static RtcUtil helpers. Speaker state and audio focus go through an
 * AudioHelper, and peers, stats and camera commands go through an OneRTCStatsQueue that onCreate
 * or bind creates. An acknowledged "reqRemoteSdp" command schedules requestSdp, which posts the
 * stored payload over the main HTTP client and retries on failure. The answer it gets back becomes
 * a new peer in the queue. unbind tears everything down unless shrink or shrinks last got non-null
 * options. The static overloads taking an Object owner let callers with a generic reference reach
 * these members; they do nothing, or return 0, false or null, when the owner is not an OneRtc.
 */
package com.elleno.onetalk.util;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elleno.app.CoreActivity;
import com.elleno.net.NetReqBody;
import com.elleno.rtc.third.RtcLayout;
import com.elleno.rtc.third.RtcThird;
import com.elleno.social.net.NetA2Mapper;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskReflex;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.webrtc.GLSurfaceMock;
import org.webrtc.PeerConnFactoryMock;
import org.webrtc.VideoRendererGui;

public class OneRtc extends RtcThird {
    public static boolean checkRtc(Context context) {
        return true;
    }
    public static void startRtc(Context context) {}
    public static void closeRtc(Context context) {}
    public static void releaseRtc(Context context) {}
    private AudioHelper mAudioHelper;
    @Override
    public RtcThird onCreate(Object object, JsonModal rtcS) {
        // The first argument is cast to Context, so onCreate must be given a Context; any other
        // object throws ClassCastException here.
        mAudioHelper = AudioHelper.start((Context) object, RtcUtil.isVoipTrack()).useSpOrBt(true);
        // The queue is created here and again lazily in bind, so methods that check mQueue for
        // null work after either entry point.
        mQueue = new OneRTCStatsQueue();
        return this;
    }
    private GLSurfaceMock mGlsVideo;
    @Override
    public void onCreateRender(FrameLayout layFull, Runnable onReady, RtcLayout options) {
        // Render creation happens once: a second call before onDisposeRender keeps the existing
        // surface and does not run onReady.
        if (mGlsVideo != null) {
            return;
        }
        mGlsVideo = new GLSurfaceMock(layFull.getContext());
        // The view is attached through TaskDispatcher.post, so it may not be in the layout yet
        // when setView is called below.
        addGuiView(layFull, mGlsVideo);
        if (onReady != null) {
            VideoRendererGui.setView(mGlsVideo, onReady);
        }
    }
    /**
     * The parameters shadow the field, and the posted runnable uses the captured final parameters
     * rather than the field.
     */
    private void addGuiView(final FrameLayout layFull, final GLSurfaceMock mGlsVideo) {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                layFull.addView(mGlsVideo, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        });
    }
    @Override
    public void onDisposeRender() {
        if (mGlsVideo == null) {
            return;
        }
        // The parent is looked up at removal time, so a surface whose posted add has not run yet
        // is simply dropped without a removeView.
        ViewGroup parent = (ViewGroup) mGlsVideo.getParent();
        if (parent != null) {
            parent.removeView(mGlsVideo);
        }
        mGlsVideo = null;
    }
    @Override
    public void onCreateLocal() {}
    @Override
    public void onCreateRemote(String streamId) {}
    @Override
    public void callSyn(Object data, String context) {}
    @Override
    public void switchAudio(String sid, int mode) {}
    @Override
    public void setAudio(boolean hasAudio) {
        RtcUtil.switchAudioTrack(hasAudio);
    }
    @Override
    public void setVideo(boolean hasVideo) {
        RtcUtil.switchVideoTrack(hasVideo);
    }
    @Override
    public void switchCamera() {
        RtcUtil.switchCamera();
        // The camera is switched directly through RtcUtil, and the worker is then told by name
        // through callWorker.
        callWorker("switchCamera", null, null);
    }
    @Override
    public boolean enableVideoTrack() {
        return RtcUtil.enableVideoTrack();
    }
    @Override
    public void switchVideoTrack() {
        // When a queue exists, this only queues a command whose method is "switchCamera".
        // RtcUtil.switchVideoTrack runs only when there is no queue.
        if (mQueue != null) {
            JsonModal rtcC = new JsonModal(false);
            rtcC.put("method", "switchCamera");
            mQueue.addCommand(rtcC);
        } else {
            RtcUtil.switchVideoTrack();
        }
    }
    @Override
    public boolean enableAudioTrack() {
        return RtcUtil.enableAudioTrack();
    }
    @Override
    public void switchAudioTrack() {
        RtcUtil.switchAudioTrack();
    }
    @Override
    public boolean enableSpeakOn() {
        return mAudioHelper.isSpeakerphoneOn();
    }
    @Override
    public void switchSpeakOn() {
        // Speaker state is read and inverted, and audio gain is set to the opposite. For example,
        // when the speaker is on, speakOn is false and switchAudioGain(true) is called.
        boolean speakOn = !mAudioHelper.isSpeakerphoneOn();
        mAudioHelper.setSpeakerphoneOn(speakOn);
        RtcUtil.switchAudioGain(!speakOn);
    }
    /**
     * True when the last shrink or shrinks call had non-null options. unbind then returns right
     * after super.unbind, leaving audio, the RtcUtil binding and the queue in place.
     */
    private boolean isShrink;
    @Override
    public boolean shrink(JsonModal options) {
        isShrink = options != null;
        return true;
    }
    @Override
    public boolean shrinks(JsonModal options) {
        isShrink = options != null;
        return true;
    }
    @Override
    public boolean isConnected() {
        return RtcUtil.isConnected();
    }
    @Override
    public int getPeerCount() {
        return RtcUtil.getPeerCount();
    }
    @Override
    public boolean containsPeer(String streamId) {
        return RtcUtil.containsPeer(streamId);
    }
    @Override
    public void removePeer(String streamId) {
        RtcUtil.removePeer(streamId);
    }

    /**
     * Null after a full unbind. Every queue-backed method checks for null and does nothing in that
     * case.
     */
    private OneRTCStatsQueue mQueue;

    @Override
    public void bind(Object returns, boolean video) {
        super.bind(returns, video);
        // Recreates the queue when a later bind follows an unbind that cleared it.
        if (mQueue == null) {
            mQueue = new OneRTCStatsQueue();
        }
    }
    @Override
    public void bind(Object returns) {
        super.bind(returns);
    }
    @Override
    public void unbind() {
        super.unbind();
        if (isShrink) {
            return;
        }
        // Full teardown resets audio routing, unbinds RtcUtil, releases the shared EGL base, then
        // closes and drops the queue so a later bind builds a fresh one.
        mAudioHelper.reset();
        RtcUtil.unbind();
        PeerConnFactoryMock.releaseEGLBase();
        if (mQueue != null) {
            mQueue.close();
            mQueue = null;
        }
        // Cleared so getCameraCombiner returns null after a full unbind.
        if (cameraCombiner != null) {
            cameraCombiner = null;
        }
    }
    @Override
    public void callAck(String context, String pointer) {
        // Only acks whose context equals TAG_CMD are handled, and pointer carries the command
        // name.
        if (TextUtils.equals(TAG_CMD, context)) {
            callCmd(pointer);
        }
    }
    private static final String TAG_CMD = "cmd";
    private void callCmd(String command) {
        if (TextUtils.equals("reqRemoteSdp", command)) {
            // The payload comes from the app-shared store under "payload" and is scheduled with no
            // delay.
            startRequestSdp((JsonModal) CoreActivity.getAppShared("payload", true), 0);
        }
    }
    @Override
    public void callOut(String name, String value) {
        super.callOut(name, value);
    }
    @Override
    public void onCreate() {
        super.onCreate();
    }
    @Override
    public void onPause() {
        if (mGlsVideo != null) {
            mGlsVideo.onPause();
        }
        RtcUtil.onPause();
    }
    @Override
    public void onResume() {
        if (mGlsVideo != null) {
            mGlsVideo.onResume();
        }
        RtcUtil.onResume();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void startRequestSdp(final JsonModal payload, long delay) {
        // TaskReflex calls requestSdp by name through reflection with a single JsonModal argument,
        // so requestSdp must stay public with exactly that signature.
        TaskDispatcher.push(new TaskReflex(this, "requestSdp", new Class[] { JsonModal.class }, new Object[] { payload }).delay(delay));
    }
    /**
     * Runs as a dispatched task. It gives up quietly when RtcUtil is not binding, either at the
     * start or after the HTTP reply.
     */
    public void requestSdp(JsonModal payload) {
        if (!RtcUtil.isBinding()) {
            return;
        }
        // The removals below act on payNew, while every retry resubmits the original payload.
        JsonModal payNew = new JsonModal(false);
        LangUtil.join(payNew.toGeneric(), payload.toGeneric());
        // streamId is the request target, peerId identifies the peer connection
        String streamId = String.valueOf(payNew.remove("sid"));
        String peerId;
        if (payNew.exist("streamUrl")) {
            peerId = payNew.optString("streamUrl");
            // For example, streamUrl "v:abc@host" gives idx 5 and val "abc". Without "@", val runs
            // from index 2 to the end, and a streamUrl shorter than two characters makes substring
            // throw.
            int idx = peerId.lastIndexOf("@");
            String val = peerId.substring(2, idx == -1 ? peerId.length() : idx);
            if (peerId.startsWith("v:")) {
                String prl = getProfile(peerId);
                if (!TextUtils.isEmpty(prl)) {
                    payNew.put("profile", prl);
                }
            }
            JsonModal addi = new JsonModal(false);
            addi.put("streamUrl", val);
            String[] args = LangUtil.toParams(addi.toGeneric());
            // With streamUrl present, the request target becomes sid + "?" formatted with the
            // extracted streamUrl value as a parameter.
            streamId = NetA2Mapper.formatUrl(streamId + "?", args);
        } else {
            // Without streamUrl, peerId is "p:" + sid, or "p:content:" + sid when the streamId
            // field is "1". For example, sid 42 with streamId "1" gives "p:content:42".
            StringBuilder sb = new StringBuilder();
            sb.append("p:");
            if (TextUtils.equals(payNew.optString("streamId"), "1")) {
                sb.append("content:");
            }
            sb.append(streamId);
            peerId = sb.toString();
        }
        // Only peers RtcUtil already knows are renegotiated. The old peer is removed from the
        // queue and from answerPeers before the request, so a failed request leaves no peer under
        // this id.
        if (!containsPeer(peerId)) {
            return;
        }
        removePeer(peerId, false);
        Logger.t("RtcThird", "request remote sdp: " + peerId, Logger.LEVEL_WARN);
        // Removing streamUrl also picks the endpoint: "rtc.pull" when it was present, "rtc.push"
        // otherwise. The key is therefore not sent in the POST body.
        String grid = payNew.remove("streamUrl") == null ? "rtc.push" : "rtc.pull";
        NetReqBody zipped = new NetReqBody("POST", payNew);
        JsonModal resz = CoreActivity.getActivity(0).getMainHttp().reqModal(grid, new Object[] { streamId }, zipped);
        if (resz == null) {
            // No reply schedules a retry with delay 3000 using the original payload. The peer
            // stays removed until a later attempt succeeds.
            startRequestSdp(payload, 3000);
            return;
        }
        if (!RtcUtil.isBinding()) {
            Logger.t("RtcThird", "rtc is not binding", Logger.LEVEL_WARN);
            return;
        }
        String sdp = resz.optString("sdp");
        if (TextUtils.isEmpty(sdp)) {
            Logger.t("RtcThird", "request sdp is null", Logger.LEVEL_WARN);
            startRequestSdp(payload, 3000);
            return;
        }
        // A nonzero playLayer makes "p:" peers have their sdp rewritten by
        // RtcClient.forceSetBitrate before the answer is built.
        if (playLayer != 0 && peerId.startsWith("p:") && sdp != null) {
            sdp = RtcClient.forceSetBitrate(sdp);
            resz.put("sdp", sdp);
        }
        JsonModal answer = new JsonModal(false);
        answer.put("from", peerId);
        answer.put("type", "answer");
        answer.push("payload", Boolean.valueOf(false));
        answer.put("type", "answer");
        answer.put("sdp", resz.optString("sdp"));
        answer.pop();
        // For "v:" peers the answer is dropped when a profiles map exists but has no entry for
        // this peer. If no profile was ever set, "v:" peers pass.
        if (peerId.startsWith("v:") && profiles != null) {
            if (!profiles.containsKey(peerId)) {
                Logger.t("RtcThird", "profiles not contain peer", Logger.LEVEL_WARN);
                return;
            }
        }
        // Records when each peer got its answer. removePeer(id, isSub) clears the entry.
        answerPeers.put(peerId, System.currentTimeMillis());
        createPeer(peerId, answer);
    }

    /**
     * Handed out as is by getAnswerPeers, so callers see the live entries.
     */
    private Map<String, Long> answerPeers = new ConcurrentHashMap<>();
    /**
     * Created on first set. A missing id or missing map yields 0, which hasLayerCount treats as no
     * layer count.
     */
    private HashMap<String, Integer> layerCount;
    public void setLayerCount(String id, int layer) {
        if (layerCount == null) {
            layerCount = new HashMap<>();
        }
        layerCount.put(id, layer);
    }
    public int getLayerCount(String id) {
        if (layerCount == null) {
            return 0;
        }
        Integer count = layerCount.get(id);
        return count != null ? count : 0;
    }

    /**
     * Zero leaves remote sdp untouched in requestSdp, and any other value turns on the bitrate
     * rewrite for "p:" peers.
     */
    private int playLayer;
    public void setPlayLayer(int quality) {
        playLayer = quality;
    }
    public int getPlayLayer() {
        return playLayer;
    }

    /**
     * Loads the ids and stats target, then starts the queue. Does nothing without a queue.
     */
    public void startStats(String sids, RtcStats rtcs) {
        if (mQueue != null) {
            mQueue.load(sids, rtcs);
            mQueue.start();
        }
    }
    /**
     * Closes the queue but keeps the reference, unlike unbind, which also sets mQueue to null.
     */
    public void closeStats() {
        if (mQueue != null) {
            mQueue.close();
        }
    }
    public void createPeer(String streamId, JsonModal ojson) {
        if (mQueue != null) {
            mQueue.createPeer(streamId, ojson);
        }
    }
    /**
     * The answerPeers entry is removed only when a queue exists.
     */
    public void removePeer(String streamId, boolean isSub) {
        if (mQueue != null) {
            answerPeers.remove(streamId);
            mQueue.removePeer(streamId, isSub);
        }
    }
    public RtcStats getStats() {
        return mQueue != null ? mQueue.getStats() : null;
    }

    private CameraCombiner cameraCombiner;
    public void setCameraCombiner(CameraCombiner combiner) {
        cameraCombiner = combiner;
    }
    public CameraCombiner getCameraCombiner() {
        return cameraCombiner;
    }
    /**
     * Queues a "setupCamera" command with the video flag, size and frame rate placed between
     * push("params") and pop(). It is dropped when there is no queue.
     */
    public void setupCamera(boolean video, int videoWidth, int videoHeight, int videoFps) {
        if (mQueue == null) {
            return;
        }
        JsonModal rtcC = new JsonModal(false);
        rtcC.put("method", "setupCamera");
        rtcC.push("params", Boolean.valueOf(false));
        rtcC.put("video", video);
        rtcC.put("videoWidth", videoWidth);
        rtcC.put("videoHeight", videoHeight);
        rtcC.put("videoFps", videoFps);
        rtcC.pop();
        mQueue.addCommand(rtcC);
    }
    public void stopCamera() {
        if (mQueue == null) {
            return;
        }
        JsonModal rtcC = new JsonModal(false);
        rtcC.put("method", "stopCamera");
        mQueue.addCommand(rtcC);
    }

    private HashMap<String, String> profiles;
    /**
     * Returns null when no profiles map exists or the stream has no entry.
     */
    public String getProfile(String streamUrl) {
        return profiles != null && profiles.containsKey(streamUrl) ? profiles.get(streamUrl) : null;
    }
    /**
     * A null profile removes the entry. The map is created even when the call only removes.
     */
    public void setProfile(String streamUrl, String profiles) {
        if (this.profiles == null) {
            this.profiles = new HashMap<>();
        }
        if (profiles == null) {
            this.profiles.remove(streamUrl);
        } else {
            Logger.t("RtcThird", String.format("profile[%s, %s]", streamUrl, profiles), Logger.LEVEL_INFO);
            this.profiles.put(streamUrl, profiles);
        }
    }

    /**
     * Each static overload checks instanceof first. Setters ignore other owners, and getters
     * return 0, false or null for them.
     */
    public static void setLayerCount(Object owner, String peerAlias, int layerSelect) {
        if (owner instanceof OneRtc) ((OneRtc) owner).setLayerCount(peerAlias, layerSelect);
    }
    public static boolean hasLayerCount(Object owner, String peerAlias) {
        return owner instanceof OneRtc && ((OneRtc) owner).getLayerCount(peerAlias) != 0;
    }
    public static int getPlayLayer(Object owner) {
        return owner instanceof OneRtc ? ((OneRtc) owner).getPlayLayer() : 0;
    }
    public static void setPlayLayer(Object owner, int playQuality) {
        if (owner instanceof OneRtc) ((OneRtc) owner).setPlayLayer(playQuality);
    }
    public static void requestAudioFocus(Object owner) {
        if (owner instanceof OneRtc) ((OneRtc) owner).mAudioHelper.requestAudioFocus();
    }
    public static void abandonAudioFocus(Object owner) {
        if (owner instanceof OneRtc) ((OneRtc) owner).mAudioHelper.abandonAudioFocus();
    }
    public static void selectDevice(Object owner, Context context, final ImageView imgS, final int earId, final int spkId, final boolean init) {
        if (owner instanceof OneRtc) ((OneRtc) owner).mAudioHelper.selectDevice(context, imgS, earId, spkId, init);
    }
    public static void startStats(Object owner, String componentUp, RtcStats compoundUp) {
        if (owner instanceof OneRtc) ((OneRtc) owner).startStats(componentUp, compoundUp);
    }
    public static void closeStats(Object owner) {
        if (owner instanceof OneRtc) ((OneRtc) owner).closeStats();
    }
    public static void createPeer(Object owner, String streamId, JsonModal jrtc) {
        if (owner instanceof OneRtc) ((OneRtc) owner).createPeer(streamId, jrtc);
    }
    public static void removePeer(Object owner, String streamId, boolean isSub) {
        if (owner instanceof OneRtc) ((OneRtc) owner).removePeer(streamId, isSub);
    }
    public static RtcStats getStats(Object owner) {
        return owner instanceof OneRtc ? ((OneRtc) owner).getStats() : null;
    }
    public static void setCameraCombiner(Object owner, CameraCombiner combiner) {
        if (owner instanceof OneRtc) ((OneRtc) owner).setCameraCombiner(combiner);
    }
    public static CameraCombiner getCameraCombiner(Object owner) {
        return owner instanceof OneRtc ? ((OneRtc) owner).getCameraCombiner() : null;
    }
    public static void setupCamera(Object owner, boolean enable, int width, int height, int fps) {
        if (owner instanceof OneRtc) ((OneRtc) owner).setupCamera(enable, width, height, fps);
    }
    public static void stopCamera(Object owner) {
        if (owner instanceof OneRtc) ((OneRtc) owner).stopCamera();
    }
    public static void setProfile(Object owner, String streamUrl, String profiles) {
        if (owner instanceof OneRtc) ((OneRtc) owner).setProfile(streamUrl, profiles);
    }
    public static Map<String, Long> getAnswerPeers(Object owner) {
        return owner instanceof OneRtc ? ((OneRtc) owner).getAnswerPeers() : null;
    }
    public Map<String, Long> getAnswerPeers() {
        return answerPeers;
    }
}
