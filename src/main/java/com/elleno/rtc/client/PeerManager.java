/*
 * Keeps a pool of WebRTC peer connections, one per remote id, each holding a slot index in a fixed
 * array of MAX_PEER flags, plus the local camera/audio stream, an optional screencast stream, and
 * the ICE servers and base constraints that every new connection copies. Incoming signaling goes
 * through MessageHandler, which routes on the message type to a Command (create offer, create
 * answer, set remote SDP, add candidate); outgoing signaling goes through send(JSONObject) and the
 * emit* hooks, which are empty here and filled in by a subclass. A factory must exist, from the
 * listener constructor or reuse(), before setCamera/start, setScreencast or createPeer run.
 * reset() disposes peers, streams and the factory, so reuse() must be called again before new
 * peers are made. Peer callbacks report status and remote streams to RtcListener, and removals are
 * posted to the factory thread.
 */
package com.elleno.rtc.client;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.CandidatePairChangeEvent;
import org.webrtc.CapturerInterceptor;
import org.webrtc.CapturerObserver;
import org.webrtc.CapturerObserverWrapper;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.IceCandidateErrorEvent;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaSource;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnFactoryMock;
import org.webrtc.PeerConnection;
import org.webrtc.RtpParameters;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;
import org.webrtc.ScreencastHelper;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturerMock;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class PeerManager {

    public static final String TAG = "RTC";

    /**
     * These values are matched against the "type" field in MessageHandler.onMessage; SIGNAL_OFFER
     * and SIGNAL_ANSWER are also the canonical SDP type strings that onCreateSuccess sends as the
     * type.
     */
    public static final String SIGNAL_INIT = "init";
    public static final String SIGNAL_OFFER = "offer";
    public static final String SIGNAL_ANSWER = "answer";
    public static final String SIGNAL_CANDIDATE = "candidate";

    /**
     * Passed as the first argument of onStatusChanged; the second argument is the peer's slot and
     * the third is its id, a speaking slot number or a JSON payload.
     */
    public static final String STATUS_ON_SPEAK = "ON_SPEAK";
    public static final String STATUS_CONNECTED = "CONNECTED";
    public static final String STATUS_DISCONNECTED = "DISCONNECTED";
    public static final String STATUS_CONNECTING = "CONNECTING";
    public static final String STATUS_LOCAL_SDP = "LOCAL_SDP";
    public static final String STATUS_NO_CONNECTION = "NO_CONNECTION";

    /**
     * A BOTH peer exchanges SDP and candidates through send(); other directions report their SDP
     * through STATUS_LOCAL_SDP and drop candidates. Values below DIRECTION_RECV_AUDIO (BOTH and
     * NONE) get the local camera stream attached.
     */
    public static final int DIRECTION_RECV_BOTH = 0;
    public static final int DIRECTION_RECV_NONE = 1;
    public static final int DIRECTION_RECV_AUDIO = 2;
    public static final int DIRECTION_RECV_VIDEO = 3;

    /**
     * endPoints[i] is true while slot i belongs to a peer; findEndPoint returns MAX_PEER itself to
     * mean all slots are taken.
     */
    private static final int MAX_PEER = 30;
    private boolean[] endPoints = new boolean[MAX_PEER];
    /**
     * Keyed by remote id; read from WebRTC callback threads as well as the caller's thread, hence
     * the concurrent map.
     */
    private ConcurrentHashMap<String, Peer> peers = new ConcurrentHashMap<String, Peer>();

    /**
     * Shared base list; each peer receives its own copy through copyIceServers().
     */
    private LinkedList<PeerConnection.IceServer> iceServers = new LinkedList<PeerConnection.IceServer>();
    private MediaStream localMS;
    /**
     * Base constraints; per-peer copies are changed by direction, never this object.
     */
    private MediaConstraints pcConstraints = new MediaConstraints();
    private PeerParameters pcParams;

    /**
     * Chooses SDP semantics for peers created afterwards and switches addStream/removeStream
     * between transceivers and whole-stream calls.
     */
    private boolean isUnifiedPlan;
    private String localId; // 自己在服务端的ID
    private String localName; // 自己在房间聊天时的昵称
    /**
     * Non-null only while a camera was opened by setCamera and not released by reset, stopCamera
     * or setAllowVideo(false).
     */
    private VideoCapturerMock videoCapturer;
    private PeerConnFactoryMock factory;
    private CameraVideoCapturer.CameraEventsHandler mCameraEventsHandler;
    private ScreencastHelper screencastHelper;
    /**
     * Caller-supplied simulcast layers read by getSimulcastEncoding, which also removes entries
     * above the capturer's layer limit from this same list.
     */
    private List<Map<String, Object>> mRtpList;

    /**
     * Builds the ICE list and default constraints and initializes the factory globals, but creates
     * no factory; with this constructor reuse() must run before any stream or peer is made.
     */
    public PeerManager(Context context, RtcListener listener, PeerParameters params) {
        mListener = listener;
        pcParams = params;

        if (params.iceServer != null) {
            // An entry with more than one element is read as three values (s[0], s[1], s[2]), so
            // such entries need at least three; a one-element entry is a bare server URL.
            for (String[] s : params.iceServer) {
                if(s.length > 1)
                    iceServers.add(PeerConnFactoryMock.createIceServer(s[0], s[1], s[2]));
                else
                    iceServers.add(PeerConnFactoryMock.createIceServer(s[0]));
            }
        }
        else {
            // Public STUN servers used only when the parameters give no ICE list.
            iceServers.add(PeerConnFactoryMock.createIceServer("stun:stunserver.org"));
            iceServers.add(PeerConnFactoryMock.createIceServer("stun:stun1.l.google.com:19302"));
        }

        // Both receive flags start true; copyPeerConstraints(direction) turns them off per peer by
        // replacing these pairs.
        pcConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        pcConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        pcConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));

        // Global initialization runs before any factory instance is built, which both constructors
        // rely on.
        PeerConnFactoryMock.initialize(context, params.videoFlexfecEnabled,
                params.disableWebRtcAGCAndHPF, params.loggable);
    }

    /**
     * The listener must itself be a Context, or the cast throws ClassCastException.
     */
    public PeerManager(RtcListener listener, PeerParameters params) {
        this(((Context) listener).getApplicationContext(), listener, params);
        // The factory is created here in Plan B mode without VAD, so a later reuse() sees a
        // non-null factory and ignores its arguments.
        factory = new PeerConnFactoryMock(pcParams.videoCodecHwAcceleration,
                pcParams.disableBuiltInAEC, pcParams.disableBuiltInNS, false/*isUnifiedPlan*/, null);
    }

    public interface RtcListener {
        /* 服务器连接成功,获取本地Id */
        void onConnect(String id);
        /* 服务器重连中 */
        void onReconnect(int num);
        /* 服务器断开连接 */
        void onDisconnect(Object error);
        /* 创建连接超时 */
        void onTimeout();
        /* 服务器错误 */
        void onError(Object error);
        /* 一个新的会话通知 */
        void onCall(String from, String name, int direction);
        /* 会话确认, 选择是否接入会话的上下文 */
        void onCallSyn(String from, String name, String streamUri, int timeout);
        /* 一个新的会话被接受 */
        void onCallAck(String from, String name, String streamUri);
        /* 一个会话被挂断 */
        void onCallOut(String from, String name, String streamUri);
        /* WebRTC 事件回调 */
        void onStatusChanged(String newStatus, int tmp, String msgId);
        /* 一个远程流到达 */
        void onAddRemoteStream(PeerConnection pc,MediaStream ms, int tmp, String msgId);
        /* 一个远程流离开 */
        void onRemoveRemoteStream(PeerConnection pc,MediaStream ms, int tmp, String msgId);
        /* 本地流建立 */
        void onLocalStream(MediaStream ms);
    }

    /**
     * Called from WebRTC and factory threads as well as the caller's thread.
     */
    protected RtcListener mListener;

    public int getMaxPeer() { return MAX_PEER; }

    /**
     * Only the camera capturer is paused; screencast capture is restarted separately through
     * onResumeContent.
     */
    public void onPause() {
        if(videoCapturer != null)
            videoCapturer.stop();
    }

    public void onResume() {
        if(videoCapturer != null)
            videoCapturer.start();
    }

    /** 销毁对象池
     *
     */
    public void onDestroy() {
        // The map is copied to an array and cleared first, so lookups during teardown find no
        // peers; the local stream is detached before each connection is disposed.
        if(peers.size() > 0) {
            Peer[] mPeers = peers.values().toArray(new Peer[peers.size()]);
            peers.clear();
            for (Peer peer : mPeers) {
                if(localMS != null) peer.removeStream(localMS);
                disposeLocked(peer.pc);
            }
        }
        // Unlike reset(), the fields keep their old references here, so this instance is not set
        // up for a later reuse() with a fresh factory.
        if(localMS != null) {
            if(videoCapturer != null) {
                mCameraEventsHandler = null;
                videoCapturer.release();
            }
            localMS.dispose();
        }
        if(screencastHelper != null) {
            screencastHelper.release();
            screencastHelper = null;
        }
        if(factory != null) {
            // Locks the factory object, the same lock disposeLocked takes, so a connection is
            // never disposed while the factory itself is being disposed.
            synchronized(factory) {
                factory.dispose();
            }
        }
    }

    /**
     * Returns the lowest free slot; with slots 0 and 1 taken and 2 free it returns 2. Synchronized
     * with addPeer and removePeer, which write the same array.
     */
    private synchronized int findEndPoint() {
        for (int i = 0; i < MAX_PEER; i++)
            if (!endPoints[i]) return i;
        return MAX_PEER;
    }

    /** 重置对象池, 可以接下来以新配置重新启动
     *
     */
    public void reset() {
        // Same teardown order as onDestroy, but every resource field is nulled so a following
        // reuse() builds a new factory with new settings.
        if(peers.size() > 0) {
            Peer[] mPeers = peers.values().toArray(new Peer[peers.size()]);
            peers.clear();
            for (Peer peer : mPeers) {
                if(localMS != null) peer.removeStream(localMS);
                disposeLocked(peer.pc);
            }
        }
        if(localMS != null) {
            if(videoCapturer != null) {
                videoCapturer.release();
                videoCapturer = null;
            }
            localMS.dispose();
            localMS = null;
        }
        if(screencastHelper != null) {
            screencastHelper.release();
            screencastHelper = null;
        }
        if(factory != null) {
            synchronized(factory) {
                factory.dispose();
                factory = null;
                // The plan flag is cleared together with the factory, so reuse(…, useUnifiedPlan)
                // sets it again.
                isUnifiedPlan = false;
            }
        }
        // Peers are dropped without removePeer here, so their slots must be freed explicitly.
        for (int i = 0; i < endPoints.length; i++)
            endPoints[i] = false;
    }

    /**
     * Disposes only the local stream and capturer; peers and the local name are kept, and
     * isCameraOn() turns false so the next start() opens the camera again.
     */
    public void stopCamera() {
        if(localMS != null) {
            if(videoCapturer != null) {
                videoCapturer.release();
                videoCapturer = null;
            }
            localMS.dispose();
            localMS = null;
        }
    }

    /**
     * Reports the speaking slot as the msgId string, with 0 as the numeric argument.
     */
    private PeerConnFactoryMock.VadListener createVadListener() {
        return new PeerConnFactoryMock.VadListener() {
            @Override
            public void onSpeak(int endPoint) {
                mListener.onStatusChanged(STATUS_ON_SPEAK, 0, String.valueOf(endPoint));
            }
        };
    }

    /** 重用对象池
     * @param enbaleVad 启用VAD声音检测
     */
    public void reuse(boolean enbaleVad, boolean useUnifiedPlan) {
        // The factory is built only when none exists; otherwise both arguments are ignored,
        // including the plan flag.
        if(factory == null) {
            isUnifiedPlan = useUnifiedPlan;
            factory = new PeerConnFactoryMock(pcParams.videoCodecHwAcceleration,
                    pcParams.disableBuiltInAEC, pcParams.disableBuiltInNS, isUnifiedPlan,
                    enbaleVad? createVadListener() : null);
        }
    }

    public void reuse() {
        reuse(false, false);
    }

    public boolean isUnifiedPlan() {
        return isUnifiedPlan;
    }

    /**
     * Changes only the semantics chosen for peers created after this call; the factory keeps the
     * mode it was built with.
     */
    public void setUnifiedPlan(boolean enable) {
        isUnifiedPlan = enable;
    }

    /** 使用相机创建流
     * @param usingCamera 是否使用前置摄像头
     */
    public void setCamera(boolean usingCamera) {
        // Needs a factory, or this throws NullPointerException; each call makes a new stream,
        // which is why start() checks isCameraOn() first.
        localMS = factory.createLocalMediaStream();

        if (pcParams.videoCallEnabled) {
            MediaConstraints videoConstraints = new MediaConstraints();
            // Limits are set only when both sides are positive: 1280, 720 and 30 fps give maxWidth
            // "1280", maxHeight "720" and maxFrameRate "30"; zeros leave capture unconstrained.
            if(pcParams.videoWidth > 0 && pcParams.videoHeight > 0) {
                videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxWidth", Integer.toString(pcParams.videoWidth)));
                videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxHeight", Integer.toString(pcParams.videoHeight)));
            }
            if(pcParams.videoFps > 0)
                videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxFrameRate", Integer.toString(pcParams.videoFps)));

            videoCapturer = getVideoCapturer(usingCamera);
            if(videoCapturer != null) {
                VideoSource videoSource = factory.createVideoSource(videoCapturer.isScreencast());
                videoCapturer.output(videoSource, videoConstraints);
                localMS.addTrack(factory.createVideoTrack(videoSource));
            } else {
                Log.w(TAG, (usingCamera ? "Front" : "Back") + " camera cannot open!");
                pcParams.videoCallEnabled = false;
            }
        }
        // An audio track is added whether or not video opened, so the local stream always carries
        // audio.
        AudioSource audioSource = factory.createAudioSource(new MediaConstraints());
        localMS.addTrack(factory.createAudioTrack(audioSource));
        // The listener receives the stream only after all its tracks have been added.
        mListener.onLocalStream(localMS);
    }

    /**
     * Unlike the other overload, this one ignores videoCallEnabled and always tries to open video
     * with the given limits.
     */
    public void setCamera(boolean usingCamera, int videoWidth, int videoHeight, int videoFps) {
        localMS = factory.createLocalMediaStream();

        MediaConstraints videoConstraints = new MediaConstraints();
        if(videoWidth > 0 && videoHeight > 0) {
            videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxWidth", Integer.toString(videoWidth)));
            videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxHeight", Integer.toString(videoHeight)));
        }
        if(videoFps > 0)
            videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxFrameRate", Integer.toString(videoFps)));

        videoCapturer = getVideoCapturer(usingCamera);
        if(videoCapturer != null) {
            VideoSource videoSource = factory.createVideoSource(videoCapturer.isScreencast());
            videoCapturer.output(videoSource, videoConstraints);
            localMS.addTrack(factory.createVideoTrack(videoSource));
        } else {
            Log.w(TAG, (usingCamera ? "Front" : "Back") + " camera cannot open!");
            pcParams.videoCallEnabled = false;
        }

        AudioSource audioSource = factory.createAudioSource(new MediaConstraints());
        localMS.addTrack(factory.createAudioTrack(audioSource));
        mListener.onLocalStream(localMS);
    }

    public void switchCamera() {
        if(videoCapturer != null)
            videoCapturer.switchCamera(null);
    }

    public void switchCamera(CameraVideoCapturer.CameraSwitchHandler handler) {
        if(videoCapturer != null)
            videoCapturer.switchCamera(handler);
    }

    /**
     * Enabling only sets the flag and does not reopen the camera; disabling releases the capturer
     * and removes every video track from the local stream.
     */
    public void setAllowVideo(boolean videoCallEnabled) {
        if(videoCallEnabled) {
            pcParams.videoCallEnabled = true;
        } else {
            pcParams.videoCallEnabled = false;
            if(videoCapturer != null) {
                videoCapturer.release();
                videoCapturer = null;
                ArrayList<VideoTrack> videoTracks = (ArrayList<VideoTrack>) localMS.videoTracks;
                VideoTrack videoTrack;
                // Index 0 is taken on each pass because removeTrack drops the track from
                // videoTracks, shrinking the list until the loop ends.
                while (!videoTracks.isEmpty()) {
                    videoTrack = videoTracks.get(0);
                    localMS.removeTrack(videoTrack);
                    videoTrack.dispose();
                }
            }
        }
    }

    public boolean isAllowVideo() {
        return pcParams.videoCallEnabled;
    }

    /**
     * True whenever a local stream exists, including an audio-only stream after the camera failed
     * to open.
     */
    public boolean isCameraOn() {
        return localMS != null;
    }

    /* 获取前置或后置相机
     * @param usingFrontCamera true表示前置摄像头, 否则后置摄像头
     * @return null: 无可用摄像头
     */
    private VideoCapturerMock getVideoCapturer(boolean usingFrontCamera) {
        // Returns null when no device of that facing exists; the events handler is read now, so
        // setCameraEventsHandler must run before setCamera to take effect.
        String camName;
        if (usingFrontCamera) {
            camName = VideoCapturerMock.getNameOfFrontFacingDevice();
        } else {
            camName = VideoCapturerMock.getNameOfBackFacingDevice();
        }
        if (camName == null)
            return null;

        return VideoCapturerMock.create(camName, mCameraEventsHandler);
    }

    /** 设置视频帧拦截器
     * @param interceptor 拦截器实例, 为null时, 重置为原始视频帧
     * @return true 成功设置; false 相机未开启时, 会设置失败
     */
    public boolean setInterceptor(CapturerInterceptor interceptor) {
        // Returns true only when a non-null interceptor is installed; resetting with null also
        // returns false.
        if(videoCapturer != null) {
            if (interceptor != null) {
                CapturerObserverWrapper wrapper = CapturerObserverWrapper.create(videoCapturer);
                if (wrapper != null) {
                    wrapper.setInterceptor(interceptor);
                    return true;
                }
            } else {
                CapturerObserverWrapper.reset(videoCapturer);
            }
        }
        return false;
    }

    /** 获取已设置的视频拦截器
     * @return 当前拦截器
     */
    public CapturerInterceptor getInterceptor() {
        if(videoCapturer != null) {
            return CapturerObserverWrapper.checkInterceptor(videoCapturer);
        }
        return null;
    }

    /**
     * @return 当前视频帧观察者
     */
    public CapturerObserver getObserver() {
        if(videoCapturer != null) {
            return CapturerObserverWrapper.checkObserver(videoCapturer);
        }
        return null;
    }

    /** 启动内容流到 peer video, 只允许一个
     */
    public MediaStream setScreencast(Intent permissionResultData) {
        // Needs a factory. Builds a separate stream with one screencast video source and lets
        // ScreencastHelper drive that source; content peers send this stream instead of localMS.
        MediaStream localMediaStream = factory.createLocalMediaStream();
        VideoSource videoSource = factory.createVideoSource(true);
        localMediaStream.addTrack(factory.createVideoTrack(videoSource));

        screencastHelper = new ScreencastHelper(permissionResultData);
        screencastHelper.setMediaStream(localMediaStream);
        screencastHelper.output(videoSource);

        return localMediaStream;
    }

    /**
     * Same construction as setScreencast, with a camera events handler passed to the helper.
     */
    public MediaStream setExtCamera(Intent permissionResultData, CameraVideoCapturer.CameraEventsHandler cameraEvent) {
        MediaStream localMediaStream = factory.createLocalMediaStream();
        VideoSource videoSource = factory.createVideoSource(true);
        localMediaStream.addTrack(factory.createVideoTrack(videoSource));

        screencastHelper = new ScreencastHelper(permissionResultData, cameraEvent);
        screencastHelper.setMediaStream(localMediaStream);
        screencastHelper.output(videoSource);

        return localMediaStream;
    }

    public MediaStream getContentStream() {
        if(screencastHelper != null)
            return screencastHelper.getMediaStream();
        return null;
    }

    public void changeCapture() {
        if(screencastHelper != null)
            screencastHelper.changeCapture();
    }

    public void onResumeContent() {
        if(screencastHelper != null)
            screencastHelper.start();
    }

    @Deprecated
    public void setContentCameraHandler(CameraVideoCapturer.CameraEventsHandler cameraEvent) {
        if(screencastHelper != null)
            screencastHelper.setCameraEvent(cameraEvent);
    }

    public void stopScreencast() {
        if(screencastHelper != null) {
            screencastHelper.release();
            screencastHelper = null;
        }
    }

    public boolean hasScreencast() {
        return screencastHelper != null;
    }

    /**
     * Follows localId, which onId and setLocalId set and onDisconnect clears.
     */
    public boolean isConnected() {
        return localId != null;
    }

    /**
     * Follows localName, set by setName/setLocalName and cleared by onDisconnect.
     */
    public boolean isReadyStream() {
        return localName != null;
    }

    /**
     * Live only when a capturer exists and its video source reports LIVE.
     */
    public boolean isVideoLive() {
        if(videoCapturer == null)
            return false;
        VideoSource videoSource = videoCapturer.getVideoSource();
        return videoSource != null && videoSource.state() == MediaSource.State.LIVE;
    }

    /* 设置本地会话ID
     * @param localId 本地会话ID
     */
    public void setLocalId(String localId) {
        this.localId = localId;
    }

    /* 外部自定义来源的会话接守
     */
    public void setLocalName(String name) {
        this.localName = name;
    }

    /* 设置本地流的昵称, 并调用 emitReadyToStream(name) 或 emitUpdate(name), 为空时调用 emitLeave()
     * @param name 自定义的在呼叫窗口的昵称, 若为空则退出原状态
     * @sideEffects 设置 localName
     */
    public void setName(String name) {
        // A null name emits leave only if a name was set; null to null does nothing.
        if (name == null) {
            if (this.localName == null)
                ; // nothing to do;
            else
                emitLeave();
        } else {
            // No name yet emits ready; a different name emits update; the same name returns before
            // anything changes. Example: null, then "A" emits ready, then "B" emits update, then
            // null emits leave.
            boolean needReady = this.localName == null;
            if (!needReady) {
                if (name.equals(this.localName)) return; // nothing to change
                this.emitUpdate(name); // 修改昵称
            }
            else
                this.emitReadyToStream(name);
        }

        // Stored after the emit call, so an emit override still sees the old name through
        // getName().
        this.localName = name;
    }

    public String getId() {
        return localId;
    }

    public String getName() {
        return localName;
    }

    /** 发消息给一个对象
     */
    public void send(String targetId, String action, JSONObject payload) {
        // Wraps the target, type and payload into an envelope for send(JSONObject); org.json's put
        // drops a key whose value is null, so an init message has no payload key. Errors are
        // logged, not thrown.
        try {
            JSONObject msg = new JSONObject();
            msg.put("to", targetId);
            msg.put("type", action);
            msg.put("payload", payload);
            this.send(msg);
        }
        catch (Exception ex) {
            Log.e(TAG, "sendMessage", ex);
        }
    }

    /** 广播一个信令, 期望有人响应
     */
    public void emitCallSyn(String id, String uri) {
        // Builds {"to": id, "payload": uri} and hands it to the JSON overload; exceptions are
        // logged only.
        try {
            JSONObject data = new JSONObject();
            data.put("to", id);
            data.put("payload", uri);
            this.emitCallSyn(data);
        }
        catch (Exception ex) {
            Log.e(TAG, "eimtCallSyn", ex);
        }
    }

    /** 广播一个信令, 期望有人响应,相关资料参考: emitCall
     */
    public void emitCallAck(String id, String uri) {
        try {
            JSONObject data = new JSONObject();
            data.put("to", id);
            data.put("payload", uri);
            this.emitCallAck(data);
        }
        catch (Exception ex) {
            Log.e(TAG, "eimtCallAck", ex);
        }
    }

    /** 广播一个信令, 期望有人响应,相关资料参考: emitCall
     */
    public void emitCallOut(String id, String uri) {
        try {
            JSONObject data = new JSONObject();
            data.put("to", id);
            data.put("payload", uri);
            this.emitCallOut(data);
        }
        catch (Exception ex) {
            Log.e(TAG, "eimtCallOut", ex);
        }
    }

    /**
     * Transport hooks with empty bodies; a subclass supplies the real signaling.
     */
    public void emitCall(String userKey) {}
    public void emitCallSyn(JSONObject data) {}
    public void emitCallAck(JSONObject data) {}
    public void emitCallOut(JSONObject data) {}
    public void emitUpdate(String newName) {} // override it
    public void emitLeave() {} // override it
    public void emitReadyToStream(String value) {} // override it

    /** 创建会话对象并添加本地流或内容流
     * @param id 会话对象id
     */
    public boolean createPeer(String id, int streamDirection, String streamUri) {
        // 已经存在的会话对象, 忽略
        if(peers.containsKey(id)) return false;

        // 找一个未被使用的空位
        int endPoint = findEndPoint();
        // All MAX_PEER slots are in use, so no peer is created.
        if(endPoint == MAX_PEER) return false;

        // 添加Peer到对象池, 并添加流
        Peer peer = this.addPeer(id, endPoint, streamDirection, streamUri);
        // Null means the factory could not create a connection; the slot was not marked and stays
        // free.
        if(peer == null) return false;
        // Content peers get the screencast stream (the argument is ignored there); other peers get
        // localMS only for BOTH or NONE, so receive-only audio or video peers send nothing.
        if(peer.isContent) {
            if (screencastHelper != null) {
                peer.addStream(null);
            }
        } else {
            // streamDirection is read from the peer because its constructor may have replaced the
            // value passed in.
            if (localMS != null && peer.streamDirection < DIRECTION_RECV_AUDIO) {
                peer.addStream(localMS);
            }
        }
        return true;
    }

    /** 向会话对象发出会话请求, 应该先确认会话对象无会话创建
     */
    public boolean createPeer(String id) {
        return createPeer(id, DIRECTION_RECV_BOTH, null);
    }

    /** 创建一个 Peer 实例
     */
    private synchronized Peer addPeer(String id, int endPoint, int streamDirection, String streamUri) {
        // A peer is stored and its slot marked only after its connection exists.
        Peer peer = new Peer(id, endPoint, streamDirection, streamUri);
        if(peer.pc == null) {
            Log.w(TAG, "no Peer Connection: " + id + " " + endPoint);
            return null;
        }
        peers.put(id, peer);
        endPoints[endPoint] = true; // tag: id already use this endPoint

        return peer;
    }

    /**
     * Frees the slot, reports the remote stream (null if the weak reference was cleared), detaches
     * the local stream and disposes the connection; ICE and stream callbacks reach here through
     * factory.post.
     */
    public synchronized void removePeer(String id) {
        Peer peer = peers.get(id);
        if(peer == null) return;

        peers.remove(peer.id);
        endPoints[peer.endPoint] = false;
        mListener.onRemoveRemoteStream(peer.pc, peer.remoteMsRef != null ? peer.remoteMsRef.get() : null, peer.endPoint, peer.id);
        if(localMS != null) peer.removeStream(localMS);

        disposeLocked(peer.pc);
    }

    /**
     * The factory is read once into a local, then re-read under its lock, because reset() may null
     * it while this thread waits; with no factory the connection is only logged and left
     * undisposed.
     */
    private void disposeLocked(final PeerConnection pc) {
        PeerConnFactoryMock factory = this.factory;
        if(factory != null) {
            synchronized (factory) {
                // 工厂可能已在等待锁期间被释放
                if (this.factory != null) {
                    Log.i(TAG, "peer@" + pc.hashCode() + " dispose start");
                    pc.dispose();
                    Log.i(TAG, "peer@" + pc.hashCode() + " dispose end");
                    return;
                }
            }
        }
        Log.i(TAG, "peer@" + pc.hashCode() + " don't dispose");
    }

    /**
     * Removes whichever id getFirstPeer returns; the map's iteration order is not insertion order,
     * so the choice is arbitrary.
     */
    public void removePeer() {
        String id = getFirstPeer();
        if(id != null) {
            this.removePeer(id);
        }
    }

    /** 呼叫一个对象: 创建会话对象并发送 init
     */
    public void call(String targetId) {
        // Sends init only when a new peer was created. The callee's MessageHandler then creates
        // its own peer and an offer, and this side answers it through CreateAnswerCommand.
        if(createPeer(targetId))
            this.send(targetId, SIGNAL_INIT, null);
    }

    /** 对象池进入准备状态, 到达此状态后可以作为应答方:
     * 1). 创建本地流和设置昵称作为一个组合动作，否则可能出现未设置本地流的时候会话可进入;
     *  @param usingCamera 是否使用前置摄像头
     *  @param name 用于呼叫过程中交互的昵称标识
     */
    public void start(boolean usingCamera, String name) {
        // The camera is opened only once; a null name leaves the current name and its emitted
        // state alone.
        if (this.isCameraOn()) {
            if(name != null) // 遵循 `null` 作为静默更新的表示
                this.setName(name);
        }
        else {
            setCamera(usingCamera);
            if(name != null) // 遵循 `null` 作为静默更新的表示
                this.setName(name);
        }
    }

    public void start(boolean usingCamera) {
        this.start(usingCamera, null);
    }

    /**
     * Opens the camera with explicit limits and never touches the name.
     */
    public void start(boolean usingCamera, int videoWidth, int videoHeight, int videoFps) {
        if(!this.isCameraOn()) {
            this.setCamera(usingCamera, videoWidth, videoHeight, videoFps);
        }
    }

    public LinkedList<PeerConnection.IceServer> getIceServers() {
        return iceServers;
    }

    /** 获取基本的 IceServers 配置, 此处类型为 linkedList 所以返回的是一个复制
     */
    public LinkedList<PeerConnection.IceServer> copyIceServers() {
        // Shallow copy: a new list holding the same server objects.
        LinkedList<PeerConnection.IceServer> copyList = new LinkedList<>();
        copyList.addAll(iceServers);
        return copyList;
    }

    /** 使用默认的创建 Offer, Answer 的 Constraints
     * @return 返回一个 Peer Connection 配置
     */
    public MediaConstraints getPeerConstraints() {
        return pcConstraints;
    }

    /**
     * Unknown values fall to default and behave like BOTH. Example: DIRECTION_RECV_AUDIO turns
     * OfferToReceiveVideo to "false"; NONE turns both flags off and also appends the optional
     * opus_red pair.
     */
    public MediaConstraints copyPeerConstraints(int streamDirection) {
        MediaConstraints pc = copyPeerConstraints();
        switch (streamDirection) {
            case DIRECTION_RECV_BOTH:
            default:
                break;
            case DIRECTION_RECV_NONE:
                updateMediaConstraints(pc, "OfferToReceiveAudio", "false");
                updateMediaConstraints(pc, "OfferToReceiveVideo", "false");
                pc.optional.add(new MediaConstraints.KeyValuePair("opus_red", "2"));
                break;
            case DIRECTION_RECV_AUDIO:
                updateMediaConstraints(pc, "OfferToReceiveVideo", "false");
                break;
            case DIRECTION_RECV_VIDEO:
                updateMediaConstraints(pc, "OfferToReceiveAudio", "false");
                break;
        }
        return pc;
    }

    /**
     * New lists keep edits away from pcConstraints; updateMediaConstraints replaces pairs rather
     * than changing them, so the shared pair objects stay intact.
     */
    public MediaConstraints copyPeerConstraints() {
        MediaConstraints copy = new MediaConstraints();
        copy.mandatory.addAll(pcConstraints.mandatory);
        copy.optional.addAll(pcConstraints.optional);
        return copy;
    }

    /**
     * Replaces only the first mandatory pair with a matching key; a missing key leaves the
     * constraints unchanged, and optional pairs are never searched.
     */
    public MediaConstraints updateMediaConstraints(MediaConstraints src, String key, String value) {
        for (int i = 0; i < src.mandatory.size(); i++)
            if (key.equals(src.mandatory.get(i).getKey())) {
                src.mandatory.set(i, new MediaConstraints.KeyValuePair(key, value));
                break;
            }

        return src;
    }

    public PeerParameters getCameraParams() {
        return pcParams;
    }

    public boolean isMuteMicrophone() {
        return factory != null && factory.isMuteMicrophone();
    }

    public void setMicrophoneMute(boolean mute) {
        if (factory == null)
            return;

        factory.setMicrophoneMute(mute);
    }

    public boolean isMuteSpeaker() {
        return factory != null && factory.isMuteSpeaker();
    }

    public void setSpeakerMute(boolean mute) {
        if (factory == null)
            return;

        factory.setSpeakerMute(mute);
    }

    /**
     * Needs a factory, or this throws NullPointerException, unlike the mute methods, which return
     * quietly.
     */
    public int getSampleRate() {
        return factory.getSampleRate();
    }

    public int getChannelCount() {
        return factory.getChannelCount();
    }

    /**
     * A view of the map's keys, so it reflects later additions and removals.
     */
    public Set<String> getAllPeers() {
        return ((AbstractMap<String, Peer>) peers).keySet();
    }

    /**
     * The size check after isEmpty covers peers removed by another thread in between; an empty key
     * set gives null.
     */
    public String getFirstPeer() {
        if (peers.isEmpty())
            return null;

        Set<String> keySet = ((AbstractMap<String, Peer>) peers).keySet();
        if (keySet.size() > 0) {
            return keySet.toArray(new String[keySet.size()])[0];
        }
        else
            return null;
    }

    public boolean containsPeer(String id) {
        return peers.containsKey(id);
    }

    public int getPeerCount() {
        return peers.size();
    }

    public MediaStream getLocalMediaStream() {
        return localMS;
    }

    public void removeLocalVideoRenders() {
        if (localMS != null) {
            removeVideoRenderers(localMS);
        }
    }

    /**
     * Null for unknown ids, before onAddStream, after removal, or when the weak reference was
     * cleared.
     */
    public MediaStream getRemoteMediaStream(String id) {
        Peer peer = peers.get(id);
        return peer != null && peer.remoteMsRef != null ? peer.remoteMsRef.get() : null;
    }

    public MediaStream getRemoteMediaStream() {
        String id = getFirstPeer();
        return id != null ? getRemoteMediaStream(id) : null;
    }

    public void removeRemoteVideoRenders(String id) {
        MediaStream remoteMS = getRemoteMediaStream(id);
        if(remoteMS != null) {
            removeVideoRenderers(remoteMS);
        }
    }

    public void removeRemoteVideoRenders() {
        MediaStream remoteMS = getRemoteMediaStream();
        if(remoteMS != null) {
            removeVideoRenderers(remoteMS);
        }
    }

    public PeerConnection getPeerConnection(String id) {
        Peer peer = peers.get(id);
        return peer != null ? peer.pc : null;
    }

    public PeerConnection getPeerConnection() {
        String id = getFirstPeer();
        return id != null ? getPeerConnection(id) : null;
    }

    /**
     * Runs the task on the factory's thread; returns false without a factory.
     */
    public boolean post(Runnable r) {
        if(factory != null)
            return factory.post(r);
        return false;
    }

    public boolean post(Runnable r, long delayMillis) {
        if(factory != null)
            return factory.post(r, delayMillis);
        return false;
    }

    /**
     * Observer for one remote connection; WebRTC calls it on its own threads, so teardown work is
     * posted to the factory thread.
     */
    private class Peer implements SdpObserver, PeerConnection.Observer {

        private PeerConnection pc;
        private int endPoint;
        private String id;
        private String streamUrl;
        private int streamDirection;
        private boolean isContent; // 内容流, 比如屏幕共享视频流
        private WeakReference<MediaStream> remoteMsRef;

        public Peer(String id, int endPoint, int streamDirection, String streamUrl) {
            Log.d(TAG, "new Peer: " + id + " " + endPoint);

            // Without a factory pc stays null and addPeer rejects the peer.
            if(factory != null) {
                PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(copyIceServers());
                // Semantics are fixed when the connection is built; a later setUnifiedPlan does
                // not change existing peers.
                config.sdpSemantics = isUnifiedPlan ? PeerConnection.SdpSemantics.UNIFIED_PLAN : PeerConnection.SdpSemantics.PLAN_B;
                pc = factory.createPeerConnection(config, copyPeerConstraints(streamDirection), this);
            }
            this.id = id;
            this.endPoint = endPoint;
            this.streamDirection = streamDirection;
            this.streamUrl = streamUrl;
            // The id is classified by prefix, so an id such as "a:53" replaces the streamDirection
            // passed in; ids without these prefixes keep it.
            setDirection(id);
            // Reports CONNECTING or NO_CONNECTION with this peer's slot so the listener can place
            // its view.
            if(pc != null) {
                mListener.onStatusChanged(STATUS_CONNECTING, endPoint, id);
            }
            else {
                mListener.onStatusChanged(STATUS_NO_CONNECTION, endPoint, id);
            }
        }

        @Override
        public void onSetSuccess() {
            Log.d(TAG, "onSetSuccess");
        }

        @Override
        public void onSetFailure(String s) {
            Log.d(TAG, "onSetFailure: " + s);
        }

        /**
         * Called with our offer or answer: sets it as the local description, then either sends it
         * to the remote (BOTH) or hands it to the listener as a STATUS_LOCAL_SDP JSON payload.
         */
        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            try {
                // 按配置删除所有 "a=rtcp-fb:*" 行
                if(pcParams.fixRtcpFb) {
                    // Removes each line of the form "a=rtcp-fb:<digits> <text>" ending in CRLF;
                    // lines must end with CRLF to match.
                    String replaced = sdp.description.replaceAll("a=rtcp-fb:(\\d+?) [^\\r]+?\\r\\n", "");
                    sdp = new SessionDescription(sdp.type, replaced);
                }

                // The edited SDP is set locally so the description sent matches the one in use.
                pc.setLocalDescription(this, sdp);

                JSONObject payload = new JSONObject();
                payload.put("sdp", sdp.description);
                // For AUDIO with streamUrl "a:53" the payload is {"sdp": ..., "streamUrl":
                // "a:53"}; without a URL it carries streamId "1" for content or "0" otherwise.
                if(streamDirection != DIRECTION_RECV_BOTH) {
                    if(streamUrl != null) {
                        payload.put("streamUrl", streamUrl); // a:53 or v:53
                    }
                    else {
                        payload.put("streamId", (isContent ? "1" : "0"));
                    }
                    mListener.onStatusChanged(STATUS_LOCAL_SDP, endPoint, payload.toString());
                }
                else {
                    // The type doubles as the signal type, so on the remote side an offer reaches
                    // CreateAnswerCommand and an answer reaches SetRemoteSDPCommand.
                    payload.put("type", sdp.type.canonicalForm());
                    send(this.id, sdp.type.canonicalForm(), payload);
                }
            } catch (Exception e) {
                Log.e(TAG,"onCreateSuccess", e);
            }
        }

        @Override
        public void onCreateFailure(String s) {
            Log.d(TAG, "onCreateFailure: " + s);
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState signalingState) {
            Log.d(TAG, "onSignalingChange: " + signalingState);
        }

        @Override
        public void onIceConnectionChange(final PeerConnection.IceConnectionState iceConnectionState) {
            if (iceConnectionState == PeerConnection.IceConnectionState.DISCONNECTED) {
                // Removal is posted rather than done here so the connection is not disposed inside
                // its own callback; the listener hears DISCONNECTED after onRemoveRemoteStream.
                factory.post(new Runnable() {
                    @Override
                    public void run() {
                        removePeer(id);
                        remoteMsRef = null;
                        mListener.onStatusChanged(STATUS_DISCONNECTED, endPoint, id);
                    }
                });
            } else if (iceConnectionState == PeerConnection.IceConnectionState.CONNECTED) {
                // A listener exception is caught so the remote-stream delivery below is still
                // posted.
                try {
                    mListener.onStatusChanged(STATUS_CONNECTED, endPoint, id);
                } catch (Exception ex) {
                    Log.e(TAG, "onIceConnectionChange", ex);
                }
                // The remote stream captured in onAddStream is reported only once ICE connects,
                // from the factory thread; a cleared reference is just logged.
                factory.post(new Runnable() {
                    @Override
                    public void run() {
                        if (remoteMsRef != null && remoteMsRef.get() != null) {
                            mListener.onAddRemoteStream(pc, remoteMsRef.get(), endPoint, id);
                        } else {
                            Log.w(TAG, "remote media is null after ice connected!");
                        }
                    }
                });
            }
        }

        @Override
        public void onStandardizedIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        }

        @Override
        public void onAddStream(MediaStream mediaStream) {
            // Held weakly, so the peer does not keep the stream alive; the listener is told about
            // it in the CONNECTED branch.
            Log.d(TAG, "onAddStream " + mediaStream.getId());
            remoteMsRef = new WeakReference<>(mediaStream);
        }

        @Override
        public void onRemoveStream(final MediaStream mediaStream) {
            // Losing the remote stream tears down the whole peer, on the factory thread.
            factory.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "onRemoveStream " + mediaStream.getId());
                    removePeer(id);
                    remoteMsRef = null;
                }
            });
        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {
        }

        @Override
        public void onRenegotiationNeeded() {
            Log.d(TAG, "onRenegotiationNeeded");
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
        }

        @Override
        public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
        }

        @Override
        public void onTrack(RtpTransceiver rtpTransceiver) {

        }

        @Override
        public void onRemoveTrack(RtpReceiver rtpReceiver) {
        }

        @Override
        public void onIceCandidateError(IceCandidateErrorEvent iceCandidateErrorEvent) {

        }

        @Override
        public void onIceConnectionReceivingChange(boolean b) {
            Log.d(TAG, "onIceConnectionReceivingChange: " + b);
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
            Log.d(TAG, "onIceGatheringChange: " + iceGatheringState);
        }

        @Override
        public void onIceCandidate(final IceCandidate iceCandidate) {
            // Only BOTH peers signal candidates; for every other direction they are dropped here.
            if(streamDirection != DIRECTION_RECV_BOTH)
                return;

            try {
                // Keys label, id and candidate match what AddIceCandidateCommand reads on the
                // remote side.
                JSONObject payload = new JSONObject();
                payload.put("label", iceCandidate.sdpMLineIndex);
                payload.put("id", iceCandidate.sdpMid);
                payload.put("candidate", iceCandidate.sdp);
                send(id, SIGNAL_CANDIDATE, payload);
            } catch (Exception e) {
                Log.e(TAG,"onIceCandidate", e);
            }
        }

        @Override
        public void onConnectionChange(PeerConnection.PeerConnectionState peerConnectionState) {
            Log.d(TAG, "onConnectionChange: " + peerConnectionState);
        }

        @Override
        public void onSelectedCandidatePairChanged(CandidatePairChangeEvent event) {

        }

        private void setDirection(String streamUrl) {
            // "p:" gives NONE, and content is set when "content:" follows at index 2, e.g.
            // "p:content:x"; the stored URL is not changed here.
            if(streamUrl.startsWith("p:")) {
                streamDirection = DIRECTION_RECV_NONE;
                isContent = streamUrl.startsWith("content:", 2);
            }
            else if(streamUrl.startsWith("a:")) {
                streamDirection = DIRECTION_RECV_AUDIO;
                this.streamUrl = streamUrl;
            }
            else if(streamUrl.startsWith("v:")) {
                streamDirection = DIRECTION_RECV_VIDEO;
                this.streamUrl = streamUrl;
            }
        }

        /**
         * Does nothing under Unified Plan. For content peers the argument is ignored and the
         * shared screencast stream is removed and its helper released.
         */
        private void removeStream(MediaStream mediaStream) {
            // Unified Plan 下不移除流
            if(isUnifiedPlan) return;

            if (isContent) {
                if(screencastHelper != null) {
                    pc.removeStream(screencastHelper.getMediaStream());
                    screencastHelper.release();
                    screencastHelper = null;
                }
            } else {
                pc.removeStream(mediaStream);
            }
        }

        /**
         * Content peers require screencastHelper to be non-null; both callers check that before
         * calling.
         */
        private void addStream(MediaStream mediaStream) {
            if (isUnifiedPlan) {
                if(isContent) {
                    MediaStream content = screencastHelper.getMediaStream();
                    // Content sends one 720p encoding at 1,024,000 bps, one SEND_ONLY transceiver
                    // per screencast video track.
                    List<RtpParameters.Encoding> encodings = Arrays.asList(getRtpParametersEncoding("720p", true, 1.0, 1024_000)); // 1Mb
                    for (int i = 0; i < content.videoTracks.size(); i++) {
                        VideoTrack track = content.videoTracks.get(i);
                        pc.addTransceiver(track, new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_ONLY, Arrays.asList("ARDAMSv" + i), encodings));
                    }
                    // This return skips the bitrate cap below, so only Plan B content peers are
                    // capped at 500 kbps.
                    return;
                } else {
                    // NONE peers only send; BOTH peers send and receive. Tracks get stream ids
                    // such as "ARDAMSa0" and "ARDAMSv0", numbered by track index.
                    RtpTransceiver.RtpTransceiverDirection direction = streamDirection == DIRECTION_RECV_NONE ? RtpTransceiver.RtpTransceiverDirection.SEND_ONLY: RtpTransceiver.RtpTransceiverDirection.SEND_RECV;
                    for (int i = 0; i < mediaStream.audioTracks.size(); i++) {
                        pc.addTransceiver(mediaStream.audioTracks.get(i), new RtpTransceiver.RtpTransceiverInit(direction, Arrays.asList("ARDAMSa" + i)));
                    }
                    for (int i = 0; i < mediaStream.videoTracks.size(); i++) {
                        VideoTrack track = mediaStream.videoTracks.get(i);
                        pc.addTransceiver(track, new RtpTransceiver.RtpTransceiverInit(direction, Arrays.asList("ARDAMSv" + i), getSimulcastEncoding()));
                    }
                }
            } else {
                // Plan B adds the whole stream; content peers add the screencast stream instead of
                // the argument.
                pc.addStream(isContent ? screencastHelper.getMediaStream() : mediaStream);
            }

            // Caps the first encoding of every sender at 500,000 bps whenever encodings exist.
            if(isContent) {
                for (RtpSender sender : pc.getSenders()) {
                    RtpParameters parameters = sender.getParameters();
                    if (parameters.encodings != null && !parameters.encodings.isEmpty()) {
                        // 限制内容流的最大码率
                        parameters.encodings.get(0).maxBitrateBps = 500_000;
                        sender.setParameters(parameters);
                    }
                }
            }
        }

        private List<RtpParameters.Encoding> getSimulcastEncoding() {
            if(mRtpList != null) {
                // Trims the caller's list to the capturer's layer limit: with three entries and a
                // limit of 2, index 2 is removed from mRtpList itself.
                if(videoCapturer != null && mRtpList.size() > videoCapturer.getMaxLayers()) {
                    for (int i = mRtpList.size() - 1; i >= videoCapturer.getMaxLayers(); i--) {
                        mRtpList.remove(i);
                    }
                }
                List<RtpParameters.Encoding> list = new ArrayList<>(mRtpList.size());
                // Each value goes through String.valueOf, so a missing key becomes "null": active
                // then parses as false, while a missing scale or bps throws NumberFormatException.
                for (Map<String, Object> map : mRtpList) {
                    String rid = String.valueOf(map.get("rid"));
                    String active = String.valueOf(map.get("active"));
                    String scale = String.valueOf(map.get("scale"));
                    String bps = String.valueOf(map.get("bps"));
                    list.add(getRtpParametersEncoding(rid, Boolean.parseBoolean(active), Double.valueOf(scale), Integer.valueOf(bps)));
                }
                return list;
            }
            else if(videoCapturer != null
                    && videoCapturer.getMaxLayers() > 2) {

                return Arrays.asList(
                        getRtpParametersEncoding("720p", true, 1.0, 1_024_000),
                        getRtpParametersEncoding("480p", true, 2.0,   512_000),
                        getRtpParametersEncoding("240p", true, 4.0,   256_000)
                );
            }
            else {
                return Arrays.asList(
                        getRtpParametersEncoding("480p", true, 1.0, 512_000),
                        getRtpParametersEncoding("240p", true, 2.0, 256_000)
                );
            }
        }

        private RtpParameters.Encoding getRtpParametersEncoding(String rid, boolean active, Double scaleResolutionDownBy, Integer maxBitrateBps) {
            // scaleResolutionDownBy divides each side, so 2.0 sends half width and half height.
            RtpParameters.Encoding enc = new RtpParameters.Encoding(rid, active, scaleResolutionDownBy);
            enc.maxBitrateBps = maxBitrateBps;
            // Every encoding built here is limited to 15 frames per second.
            enc.maxFramerate = 15;
            return enc;
        }
    }

    /* 发送信令消息, 由子类实现
     */
    public void send(JSONObject msg) {}

    /**
     * Entry points for signaling events; onMessage dispatches on the message type and creates
     * peers on first contact.
     */
    public class MessageHandler {

        public ConcurrentHashMap<String, Command> commandMap;

        public MessageHandler() {
            this.commandMap = new ConcurrentHashMap<>();

            // Initiator side: init creates an offer. Callee side: offer creates an answer.
            // Initiator again: the answer is set as the remote description. Both sides:
            // candidates.
            commandMap.put(SIGNAL_INIT, new CreateOfferCommand());
            commandMap.put(SIGNAL_OFFER, new CreateAnswerCommand());
            commandMap.put(SIGNAL_ANSWER, new SetRemoteSDPCommand());
            commandMap.put(SIGNAL_CANDIDATE, new AddIceCandidateCommand());
        }

        public void onMessage(Object... args) {
            // Expects exactly one JSONObject; a missing from or type throws JSONException, which
            // is logged below.
            if(args == null || args.length != 1) return;
            try {
                JSONObject signal = (JSONObject) args[0];
                String from = signal.getString("from");
                String type = signal.getString("type");
                JSONObject payload = signal.optJSONObject("payload");

                Log.d(TAG, "received " + type + " from " + from);
                if(payload != null) {
                    Log.d(TAG, payload.toString());
                }

                Command command = commandMap.get(type);
                // Unknown types are ignored.
                if (command == null) return;

                // existed peer connection
                if (peers.containsKey(from)) {
                    // For a known peer every mapped type runs; a non-init message from an unknown
                    // peer is dropped.
                    command.execute(from, payload);
                } else {
                    // Create peer connection
                    if (type.equals(SIGNAL_INIT)) {
                        // First init from an unknown id: take a slot or give up silently when all
                        // MAX_PEER are used.
                        int endPoint = findEndPoint();
                        if(endPoint == MAX_PEER) return;

                        int streamDirection = DIRECTION_RECV_BOTH;
                        String streamUrl = null;

                        // direction and url come from the top-level signal, not from the payload.
                        if(signal.has("direction")) {
                            streamDirection = signal.optInt("direction", DIRECTION_RECV_BOTH);
                        }
                        if(signal.has("url")) {
                            streamUrl = signal.optString("url");
                        }
                        // The constructor may still override the direction from the prefix of the
                        // from id.
                        Peer peer = addPeer(from, endPoint, streamDirection, streamUrl);
                        if(peer == null) return;
                        // Same attachment rule as createPeer, so both sides of a call attach
                        // streams the same way before the offer is made.
                        if(peer.isContent) {
                            if (screencastHelper != null) {
                                peer.addStream(null);
                            }
                        } else {
                            if (localMS != null && peer.streamDirection < DIRECTION_RECV_AUDIO) {
                                peer.addStream(localMS);
                            }
                        }
                        command.execute(from, payload);
                    }
                }
            }
            catch (Exception ex) {
                Log.e(TAG, "onMessage", ex);
            }
        }

        public void onCall(Object... args) {
            // A null array reports an anonymous BOTH call; an empty array reports nothing.
            if (args == null) {
                mListener.onCall(null, null, DIRECTION_RECV_BOTH);
            } else if(args.length > 0) {
                String from = (String) args[0];
                String name = args.length > 1 && args[1] instanceof String ? (String) args[1] : null;
                int streamDirection = args.length > 2 && args[2] instanceof Number ? ((Number) args[2]).intValue() : DIRECTION_RECV_BOTH;
                // An empty sender string becomes null; the name counts only if it is a String and
                // the direction only if it is a Number.
                mListener.onCall(from.length() > 0 ? from : null, name, streamDirection);
            }
        }

        public void onCallSyn(Object... args) {
            if(args == null || args.length != 1) return;
            try {
                JSONObject signal = (JSONObject) args[0];
                String from = signal.getString("from");
                // optString yields an empty string for a missing key, so the stream URI reaches
                // the listener as "" rather than null; the timeout passed is always 0.
                String name = signal.optString("name");
                String streamUri = signal.optString("payload");
                Log.d(TAG, "call SYN from " + from);
                if(streamUri != null) {
                    Log.d(TAG, streamUri);
                }
                mListener.onCallSyn(from, name, streamUri, 0);
            }
            catch (Exception ex) {
                Log.e(TAG, "onCallSyn", ex);
            }
        }

        public void onCallAck(Object... args) {
            if(args == null || args.length != 1) return;
            try {
                JSONObject signal = (JSONObject) args[0];
                String from = signal.getString("from");
                String name = signal.optString("name");
                String streamUri = signal.optString("payload");
                Log.d(TAG, "call ACK from " + from);
                if(streamUri != null) {
                    Log.d(TAG, streamUri);
                }
                mListener.onCallAck(from, name, streamUri);
            }
            catch (Exception ex) {
                Log.e(TAG, "onCallAck", ex);
            }
        }

        public void onCallOut(Object... args) {
            if(args == null || args.length != 1) return;
            try {
                JSONObject signal = (JSONObject) args[0];
                String from = signal.getString("from");
                String name = signal.optString("name");
                String streamUri = signal.optString("payload");
                Log.d(TAG, "call OUT from " + from);
                if(streamUri != null) {
                    Log.d(TAG, streamUri);
                }
                mListener.onCallOut(from, name, streamUri);
            }
            catch (Exception ex) {
                Log.e(TAG, "onCallOut", ex);
            }
        }

        /**
         * Stores the server-assigned id, making isConnected() true, then reports it.
         */
        public void onId(Object... args) {
            if(args == null || args.length != 1) return;
            localId = (String) args[0];
            mListener.onConnect(localId);
        }

        public void onDisconnect(Object... args) {
            // Clearing the name too means the next setName emits ready again rather than update.
            PeerManager.this.localId = null;
            PeerManager.this.localName = null;
            // Passes the first argument, or the Integer 0 when there is none.
            mListener.onDisconnect(args != null && args.length > 0 ? args[0] : 0);
        }
    }

    public interface Command {
        void execute(String peerId, JSONObject payload) throws Exception;
    }

    public class CreateOfferCommand implements Command {
        /**
         * The peer must already exist; otherwise the NullPointerException is caught and logged by
         * onMessage. The offer uses the peer's direction constraints and ends up in
         * onCreateSuccess.
         */
        public void execute(String peerId, JSONObject payload) throws Exception {
            Log.d(TAG,"CreateOfferCommand");
            // payload is null
            Peer peer = peers.get(peerId);
            peer.pc.createOffer(peer,copyPeerConstraints(peer.streamDirection));
        }
    }

    public class CreateAnswerCommand implements Command {
        public void execute(String peerId, JSONObject payload) throws Exception {
            Log.d(TAG,"CreateAnswerCommand");

            Peer peer = peers.get(peerId);
            // A null payload or missing keys throw here and are logged by onMessage.
            SessionDescription sdp = new SessionDescription(
                    SessionDescription.Type.fromCanonicalForm(payload.getString("type")),
                    payload.getString("sdp")
            );
            peer.pc.setRemoteDescription(peer, sdp);
            // The answer is created from the base constraints whatever the peer's direction.
            peer.pc.createAnswer(peer, copyPeerConstraints());
        }
    }

    public class SetRemoteSDPCommand implements Command {
        public void execute(String peerId, JSONObject payload) throws Exception {
            Log.d(TAG,"SetRemoteSDPCommand");

            Peer peer = peers.get(peerId);
            SessionDescription sdp = new SessionDescription(
                    SessionDescription.Type.fromCanonicalForm(payload.getString("type")),
                    payload.getString("sdp")
            );
            // Completes the initiator's negotiation; candidates received from now on are accepted.
            peer.pc.setRemoteDescription(peer, sdp);
        }
    }

    public class AddIceCandidateCommand implements Command {
        public void execute(String peerId, JSONObject payload) throws Exception {
            Log.d(TAG,"AddIceCandidateCommand");
            PeerConnection pc = peers.get(peerId).pc;
            // Candidates that arrive before a remote description is set are discarded, not queued.
            if (pc.getRemoteDescription() != null) {
                IceCandidate candidate = new IceCandidate(
                        payload.getString("id"),
                        payload.getInt("label"),
                        payload.getString("candidate")
                );
                pc.addIceCandidate(candidate);
            }
        }
    }

    /**
     * @param sdpDescription the SDP string.
     * @return the SDP string with x-google bitrate parameters appended to each fmtp line
     */
    public static String forceSetBitrate(String sdpDescription) {
        // Appended to the end of every a=fmtp line; "$0" keeps the whole matched line, so
        // "a=fmtp:96 apt=100" gains ";x-google-min-bitrate=5000;..." after "apt=100".
        String x_google_kbps = ";x-google-min-bitrate=5000;x-google-max-bitrate=8000;x-google-start-bitrate=6000";
        return sdpDescription.replaceAll("a=fmtp:[^\\r\\n]+", "$0"+ x_google_kbps);
    }

    public static int getDeviceCount() {
        return VideoCapturerMock.getDeviceCount();
    }

    public static String getDeviceName(int index) {
        return VideoCapturerMock.getDeviceName(index);
    }

    public static String[] getDeviceNames() {
        return VideoCapturerMock.getDeviceNames();
    }

    public static JSONArray getSupportedFormats(int index) {
        JSONArray result = new JSONArray();
        try {
        List<CameraEnumerationAndroid.CaptureFormat> formats = VideoCapturerMock.getSupportedFormats(index);
        if(formats != null) {
            for(CameraEnumerationAndroid.CaptureFormat format : formats) {
                JSONObject item = new JSONObject();
                item.put("width", format.width);
                item.put("height", format.height);
                // Frame rates here are fps times 1000; adding 999 rounds up: 30000 gives 30 and
                // 29970 gives 30.
                item.put("framerate", (format.framerate.max + 999)/1000);
                result.put(item);
            }
        }
        } catch (Exception ex) {
            Log.e(PeerManager.TAG, "getSupportedFormats error", ex);
        }
        return result;
    }

    /**
     * One inner array per device index, in the order 0 to getDeviceCount()-1.
     */
    public static JSONArray getSupportedFormats() {
        JSONArray result = new JSONArray();
        int deviceCount = PeerManager.getDeviceCount();
        for (int i=0; i<deviceCount; i++) {
            result.put(PeerManager.getSupportedFormats(i));
        }
        return result;
    }

    public static VideoRendererGui getVideoRendererGui() {
        return VideoRendererGui.getInstance();
    }

    public static ArrayList<VideoRenderer.Callbacks> getRendererCallbacks() {
        // Raw cast of the library's renderer list; removeRendererCallbacks and
        // disposeVideoRendererGui remove entries from this returned list.
        return (ArrayList) VideoRendererGui.getYuvImageRenderers();
    }

    public static boolean disposeRendererCallbacks(VideoRenderer.Callbacks cb) {
        cb.release();
        return true;
    }

    public static void removeRendererCallbacks(VideoRenderer.Callbacks cb) {
        ArrayList<VideoRenderer.Callbacks> renderers = PeerManager.getRendererCallbacks();
        if(renderers != null) {
            // The callback is released only if it was actually in the list.
            if (renderers.remove(cb)) {
                PeerManager.disposeRendererCallbacks(cb);
            }
        }
    }

    public static void disposeVideoRendererGui() {
        ArrayList<VideoRenderer.Callbacks> renderers = PeerManager.getRendererCallbacks();
        if(renderers != null) {
            // Releases each callback, empties the list, then disposes the renderer GUI itself.
            for (VideoRenderer.Callbacks cb : renderers)
                if(!disposeRendererCallbacks(cb))
                    break;
            renderers.clear();
        }
        VideoRendererGui.dispose();
    }

    public static LinkedList<VideoRenderer> getVideoRenderers(MediaStream mediaStream) {
        // Only the first video track is inspected; returns null for no video, no sinks, or a
        // failed reflective read.
        if(mediaStream.videoTracks.size() > 0) {
            VideoTrack track = mediaStream.videoTracks.get(0);
            try {
                // 通过反射读取 VideoTrack 的私有 sinks 集合
                Field fieldSinks = VideoTrack.class.getDeclaredField("sinks");
                fieldSinks.setAccessible(true);

                Map<?, ?> yuvSinks = (Map<?, ?>) fieldSinks.get(track);
                if(yuvSinks.size() > 0) {
                    LinkedList<VideoRenderer> renderers = new LinkedList<VideoRenderer>();
                    for (Object sink : yuvSinks.keySet()) {
                        if (sink instanceof VideoRenderer) {
                            renderers.add((VideoRenderer) sink);
                        }
                    }
                    return renderers;
                }
            }
            catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Attaches to the first video track only; returns null when the stream has no video.
     */
    public static VideoRenderer createVideoRenderer(MediaStream mediaStream, VideoRenderer.Callbacks cb) {
        if(mediaStream.videoTracks.size() > 0) {
            VideoRenderer renderer = new VideoRenderer(cb);
            VideoTrack track = mediaStream.videoTracks.get(0);
            track.addSink(renderer);
            return renderer;
        }
        return null;
    }

    public static void removeVideoRenderer(MediaStream mediaStream, VideoRenderer vr) {
        if(mediaStream.videoTracks.size() > 0) {
            mediaStream.videoTracks.get(0).removeSink(vr);
        }
    }

    public static void removeVideoRenderers(MediaStream mediaStream) {
        LinkedList<VideoRenderer> renderers = getVideoRenderers(mediaStream);
        if(renderers != null && renderers.size() > 0) {
            VideoTrack track = mediaStream.videoTracks.get(0);
            // Detaches every renderer that getVideoRenderers found from the first video track.
            while (!renderers.isEmpty())
                track.removeSink(renderers.removeFirst());
            renderers.clear();
        }
    }

    /**
     * Read by getVideoCapturer, so it affects only cameras opened later; onDestroy clears it.
     */
    public void setCameraEventsHandler(CameraVideoCapturer.CameraEventsHandler events) {
        mCameraEventsHandler = events;
    }

    public void setSimulcastEncoding(List<Map<String, Object>> rtpList) {
        // Stored by reference; getSimulcastEncoding may shorten this same list.
        mRtpList = rtpList;
    }

    /**
     * A static setting of the capturer class, applied to cameras opened after the call.
     */
    public void setCameraApi(int api) {
        VideoCapturerMock.setCameraApi(api);
    }

    public String getDeviceName() {
        return videoCapturer != null ? videoCapturer.getDeviceName() : null;
    }

    /**
     * Does nothing when no camera is open.
     */
    public void startCamera(String deviceName) {
        if(videoCapturer != null) {
            videoCapturer.start(deviceName);
        }
    }

    public void changeCameraCapture(int width, int height, int framerate) {
        if(videoCapturer != null) {
            videoCapturer.changeCapture(width, height, framerate);
        }
    }
}
