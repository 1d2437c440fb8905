// Stand-in for libwebrtc's org.webrtc.PeerConnection (no media, no network): it writes and reads session
// descriptions as SDP text and hands out one host candidate; the app's own signalling carries both to the other
// side. Once both descriptions are set and a remote candidate is known, it reports the ICE connection as
// connected, and the tracks named in the remote description arrive as a remote stream.
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executor;

public class PeerConnection {
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        default void onStandardizedIceConnectionChange(IceConnectionState newState) {}

        default void onConnectionChange(PeerConnectionState newState) {}

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        default void onIceCandidateError(IceCandidateErrorEvent event) {}

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        default void onSelectedCandidatePairChanged(CandidatePairChangeEvent event) {}

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}

        default void onRemoveTrack(RtpReceiver receiver) {}

        default void onTrack(RtpTransceiver transceiver) {}
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String uri) {
            return new Builder(Collections.singletonList(uri));
        }

        @Override
        public String toString() {
            return urls + " [" + username + ":" + password + "]";
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            Builder(List<String> urls) {
                if (urls == null || urls.isEmpty()) throw new IllegalArgumentException("urls == null || urls.isEmpty(): " + urls);
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        /**
         * The ICE servers are ignored; libwebrtc keeps them in a public iceServers field.
         */
        public RTCConfiguration(List<IceServer> iceServers) {
        }
    }

    /** One media section of a description. */
    private static class Section {
        String kind;
        String mid;
        String direction = "sendrecv";
        final List<String[]> msids = new ArrayList<String[]>(); // {stream, track}
        int candidates;
    }

    private static final Random RANDOM = new Random();

    private final MediaConstraints constraints;
    private final Observer observer;
    private final Executor signaling;
    private final boolean unifiedPlan;

    private final List<MediaStream> localStreams = new ArrayList<MediaStream>();
    private final List<RtpTransceiver> transceivers = new ArrayList<RtpTransceiver>();
    private final List<RtpSender> senders = new ArrayList<RtpSender>();
    private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<String, MediaStream>();
    private final String ufrag = token(4);
    private final String pwd = token(24);
    private final long sessionId = Math.abs(RANDOM.nextLong());
    private int version = 2;

    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceState = IceConnectionState.NEW;
    private IceGatheringState gatheringState = IceGatheringState.NEW;
    private int remoteCandidates;
    private IceCandidate localCandidate;
    private IceCandidate remoteCandidate;
    private boolean closed;

    PeerConnection(RTCConfiguration config, MediaConstraints constraints, Observer observer, Executor signaling) {
        this.constraints = constraints == null ? new MediaConstraints() : constraints;
        this.observer = observer;
        this.signaling = signaling;
        this.unifiedPlan = config.sdpSemantics == SdpSemantics.UNIFIED_PLAN;
    }

    private static String token(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+/";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < length; i++) b.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return b.toString();
    }

    private void post(Runnable r) {
        try {
            signaling.execute(r);
        } catch (Exception e) {
            Logging.w("PeerConnection", "signaling thread is gone: " + e);
        }
    }

    // ------------------------------------------------------------------ descriptions

    public void createOffer(final SdpObserver sdpObserver, final MediaConstraints constraints) {
        post(new Runnable() {
            public void run() {
                if (closed) {
                    sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed.");
                    return;
                }
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, writeOffer(constraints)));
            }
        });
    }

    public void createAnswer(final SdpObserver sdpObserver, final MediaConstraints constraints) {
        post(new Runnable() {
            public void run() {
                if (closed) {
                    sdpObserver.onCreateFailure("CreateAnswer called when PeerConnection is closed.");
                    return;
                }
                if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
                    sdpObserver.onCreateFailure("PeerConnection cannot create an answer in a state other than have-remote-offer or have-local-pranswer.");
                    return;
                }
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, writeAnswer()));
            }
        });
    }

    public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        post(new Runnable() {
            public void run() {
                String error = applyDescription(sdp, true);
                if (error != null) {
                    sdpObserver.onSetFailure(error);
                    return;
                }
                sdpObserver.onSetSuccess();
                gather();
                checkConnected();
            }
        });
    }

    public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        post(new Runnable() {
            public void run() {
                String error = applyDescription(sdp, false);
                if (error != null) {
                    sdpObserver.onSetFailure(error);
                    return;
                }
                addRemoteTracks(parse(sdp.description));
                sdpObserver.onSetSuccess();
                checkConnected();
            }
        });
    }

    /** Checks the description against the signaling state and stores it; returns an error text or null. */
    private String applyDescription(SessionDescription sdp, boolean local) {
        if (closed) return "Called in wrong state: closed";
        if (sdp == null || sdp.description == null || !sdp.description.startsWith("v=")) return "SessionDescription is NULL or not SDP.";
        SignalingState next;
        if (sdp.type == SessionDescription.Type.OFFER) {
            if (signalingState != SignalingState.STABLE && signalingState != (local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER))
                return "Called in wrong state: " + signalingState;
            next = local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
        } else if (sdp.type == SessionDescription.Type.ANSWER || sdp.type == SessionDescription.Type.PRANSWER) {
            if (signalingState != (local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER)
                    && signalingState != (local ? SignalingState.HAVE_LOCAL_PRANSWER : SignalingState.HAVE_REMOTE_PRANSWER))
                return "Called in wrong state: " + signalingState;
            next = sdp.type == SessionDescription.Type.ANSWER ? SignalingState.STABLE
                    : (local ? SignalingState.HAVE_LOCAL_PRANSWER : SignalingState.HAVE_REMOTE_PRANSWER);
        } else {
            next = SignalingState.STABLE;
        }
        if (local) localDescription = sdp;
        else {
            remoteDescription = sdp;
            for (Section s : parse(sdp.description)) remoteCandidates += s.candidates;
        }
        if (next != signalingState) {
            signalingState = next;
            observer.onSignalingChange(next);
        }
        return null;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    // ------------------------------------------------------------------ ICE

    /** Gathers the one host candidate of this connection, once. */
    private void gather() {
        if (gatheringState != IceGatheringState.NEW || localDescription == null) return;
        gatheringState = IceGatheringState.GATHERING;
        observer.onIceGatheringChange(gatheringState);
        List<Section> sections = parse(localDescription.description);
        String mid = sections.isEmpty() ? "0" : sections.get(0).mid;
        localCandidate = new IceCandidate(mid, 0, String.format(Locale.US,
                "candidate:%d 1 udp 2122260223 127.0.0.1 %d typ host generation 0 ufrag %s network-id 1",
                Math.abs(RANDOM.nextInt()), 40000 + RANDOM.nextInt(20000), ufrag));
        observer.onIceCandidate(localCandidate);
        gatheringState = IceGatheringState.COMPLETE;
        observer.onIceGatheringChange(gatheringState);
    }

    public boolean addIceCandidate(final IceCandidate candidate) {
        // Returns true and counts the candidate even while no remote description is set; libwebrtc
        // returns false for a candidate added then.
        if (closed || candidate == null) return false;
        post(new Runnable() {
            public void run() {
                if (closed) return;
                remoteCandidates++;
                if (remoteCandidate == null) remoteCandidate = candidate;
                checkConnected();
            }
        });
        return true;
    }

    private void checkConnected() {
        if (closed || iceState == IceConnectionState.CONNECTED) return;
        if (localDescription == null || remoteDescription == null || remoteCandidates == 0) return;
        setIceState(IceConnectionState.CHECKING);
        observer.onConnectionChange(PeerConnectionState.CONNECTING);
        setIceState(IceConnectionState.CONNECTED);
        observer.onConnectionChange(PeerConnectionState.CONNECTED);
        observer.onIceConnectionReceivingChange(true);
        if (localCandidate != null && remoteCandidate != null)
            observer.onSelectedCandidatePairChanged(new CandidatePairChangeEvent());
    }

    private void setIceState(IceConnectionState state) {
        iceState = state;
        observer.onIceConnectionChange(state);
        observer.onStandardizedIceConnectionChange(state);
    }

    // ------------------------------------------------------------------ media

    public boolean addStream(MediaStream stream) {
        if (closed || stream == null || unifiedPlan) return false;
        if (localStreams.contains(stream)) return false;
        localStreams.add(stream);
        List<String> ids = Collections.singletonList(stream.getId());
        for (AudioTrack t : stream.audioTracks) senders.add(new RtpSender(t, ids, null));
        for (VideoTrack t : stream.videoTracks) senders.add(new RtpSender(t, ids, null));
        if (localDescription != null) post(new Runnable() {
            public void run() {
                observer.onRenegotiationNeeded();
            }
        });
        return true;
    }

    public void removeStream(MediaStream stream) {
        if (!localStreams.remove(stream)) return;
        for (int i = senders.size() - 1; i >= 0; i--) {
            MediaStreamTrack t = senders.get(i).track();
            if (stream.audioTracks.contains(t) || stream.videoTracks.contains(t)) senders.remove(i);
        }
    }

    public RtpTransceiver addTransceiver(MediaStreamTrack track, RtpTransceiver.RtpTransceiverInit init) {
        if (closed || track == null) return null;
        if (!unifiedPlan) throw new IllegalStateException("AddTransceiver is only available with Unified Plan SdpSemantics");
        MediaStreamTrack.MediaType type = MediaStreamTrack.AUDIO_TRACK_KIND.equals(track.kind())
                ? MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO : MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
        RtpTransceiver t = new RtpTransceiver(type, track, init);
        transceivers.add(t);
        senders.add(t.getSender());
        return t;
    }

    public List<RtpSender> getSenders() {
        return new ArrayList<RtpSender>(senders);
    }

    // ------------------------------------------------------------------ statistics

    /** Legacy statistics: one "ssrc" report for each track sent and received, with the traffic counted (none). */
    public boolean getStats(final StatsObserver statsObserver, final MediaStreamTrack track) {
        if (closed) return false;
        post(new Runnable() {
            public void run() {
                List<StatsReport> list = new ArrayList<StatsReport>();
                int n = 0;
                for (RtpSender s : senders) {
                    MediaStreamTrack t = s.track();
                    if (t == null || (track != null && t != track)) continue;
                    list.add(new StatsReport("ssrc_" + (++n) + "_send", "ssrc", values(t, true)));
                }
                for (MediaStream ms : remoteStreams.values()) {
                    List<MediaStreamTrack> all = new ArrayList<MediaStreamTrack>(ms.audioTracks);
                    all.addAll(ms.videoTracks);
                    for (MediaStreamTrack t : all) {
                        if (track != null && t != track) continue;
                        list.add(new StatsReport("ssrc_" + (++n) + "_recv", "ssrc", values(t, false)));
                    }
                }
                statsObserver.onComplete(list.toArray(new StatsReport[0]));
            }
        });
        return true;
    }

    private static StatsReport.Value[] values(MediaStreamTrack t, boolean send) {
        List<StatsReport.Value> v = new ArrayList<StatsReport.Value>();
        v.add(new StatsReport.Value("mediaType", t.kind()));
        v.add(new StatsReport.Value("googTrackId", t.id()));
        v.add(new StatsReport.Value(send ? "bytesSent" : "bytesReceived", "0"));
        v.add(new StatsReport.Value(send ? "packetsSent" : "packetsReceived", "0"));
        v.add(new StatsReport.Value("packetsLost", "0"));
        if (MediaStreamTrack.AUDIO_TRACK_KIND.equals(t.kind())) {
            v.add(new StatsReport.Value(send ? "audioInputLevel" : "audioOutputLevel", "0"));
        } else {
            v.add(new StatsReport.Value(send ? "googFrameWidthSent" : "googFrameWidthReceived", "0"));
            v.add(new StatsReport.Value(send ? "googFrameHeightSent" : "googFrameHeightReceived", "0"));
            v.add(new StatsReport.Value(send ? "googFrameRateSent" : "googFrameRateReceived", "0"));
        }
        return v.toArray(new StatsReport.Value[0]);
    }

    /** Standard statistics: an "outbound-rtp" for each track sent and an "inbound-rtp" for each received. */
    public void getStats(final RTCStatsCollectorCallback callback) {
        post(new Runnable() {
            public void run() {
                Map<String, RTCStats> map = new LinkedHashMap<String, RTCStats>();
                int n = 0;
                for (RtpSender s : senders) {
                    if (s.track() == null) continue;
                    String id = "OT" + (++n);
                    map.put(id, new RTCStats("outbound-rtp", id, members(s.track(), true)));
                }
                for (MediaStream ms : remoteStreams.values()) {
                    List<MediaStreamTrack> all = new ArrayList<MediaStreamTrack>(ms.audioTracks);
                    all.addAll(ms.videoTracks);
                    for (MediaStreamTrack t : all) {
                        String id = "IT" + (++n);
                        map.put(id, new RTCStats("inbound-rtp", id, members(t, false)));
                    }
                }
                callback.onStatsDelivered(new RTCStatsReport(map));
            }
        });
    }

    private static Map<String, Object> members(MediaStreamTrack t, boolean send) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("kind", t.kind());
        m.put("mediaType", t.kind());
        m.put("trackIdentifier", t.id());
        m.put(send ? "bytesSent" : "bytesReceived", java.math.BigInteger.ZERO);
        m.put(send ? "packetsSent" : "packetsReceived", 0L);
        if (!send) m.put("packetsLost", 0);
        if (MediaStreamTrack.AUDIO_TRACK_KIND.equals(t.kind())) {
            m.put("audioLevel", 0.0);
        } else {
            m.put("frameWidth", 0L);
            m.put("frameHeight", 0L);
            m.put("framesPerSecond", 0.0);
        }
        return m;
    }

    // ------------------------------------------------------------------ lifecycle

    public void close() {
        // Only the fields change here, with no observer call; libwebrtc reports the closed
        // signaling state through onSignalingChange.
        if (closed) return;
        closed = true;
        iceState = IceConnectionState.CLOSED;
        signalingState = SignalingState.CLOSED;
    }

    public void dispose() {
        close();
        // Local streams are only dropped from the list; libwebrtc's dispose also disposes each
        // local MediaStream.
        localStreams.clear();
        senders.clear();
        transceivers.clear();
        remoteStreams.clear();
    }

    // ------------------------------------------------------------------ SDP

    private boolean wants(MediaConstraints c, String key) {
        String v = c == null ? null : c.find(key);
        if (v == null) v = constraints.find(key);
        return v == null || Boolean.parseBoolean(v);
    }

    /** The local tracks of a kind, as {stream, track} pairs, for Plan B. */
    private List<String[]> localMsids(String kind) {
        List<String[]> list = new ArrayList<String[]>();
        for (MediaStream ms : localStreams) {
            List<? extends MediaStreamTrack> tracks = "audio".equals(kind) ? ms.audioTracks : ms.videoTracks;
            for (MediaStreamTrack t : tracks) if (!t.isDisposed()) list.add(new String[]{ms.getId(), t.id()});
        }
        return list;
    }

    private static String direction(boolean send, boolean recv) {
        return send ? (recv ? "sendrecv" : "sendonly") : (recv ? "recvonly" : "inactive");
    }

    private static String direction(RtpTransceiver.RtpTransceiverDirection d) {
        switch (d) {
            case SEND_ONLY: return "sendonly";
            case RECV_ONLY: return "recvonly";
            case INACTIVE: case STOPPED: return "inactive";
            default: return "sendrecv";
        }
    }

    private String writeOffer(MediaConstraints c) {
        List<Section> sections = new ArrayList<Section>();
        if (unifiedPlan) {
            int mid = 0;
            boolean audio = false, video = false;
            for (RtpTransceiver t : transceivers) {
                Section s = new Section();
                s.kind = t.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO ? "audio" : "video";
                if (t.getMid() == null) t.setMid(String.valueOf(mid));
                s.mid = t.getMid();
                mid++;
                s.direction = direction(t.getDirection());
                MediaStreamTrack track = t.getSender().track();
                if (track != null) for (String id : t.getSender().getStreams()) s.msids.add(new String[]{id, track.id()});
                if ("audio".equals(s.kind)) audio = true;
                else video = true;
                sections.add(s);
            }
            if (!audio && wants(c, "OfferToReceiveAudio")) sections.add(section("audio", String.valueOf(mid++), "recvonly", null));
            if (!video && wants(c, "OfferToReceiveVideo")) sections.add(section("video", String.valueOf(mid), "recvonly", null));
        } else {
            for (String kind : new String[]{"audio", "video"}) {
                List<String[]> msids = localMsids(kind);
                boolean recv = wants(c, "audio".equals(kind) ? "OfferToReceiveAudio" : "OfferToReceiveVideo");
                if (msids.isEmpty() && !recv) continue;
                sections.add(section(kind, kind, direction(!msids.isEmpty(), recv), msids));
            }
        }
        return write(sections, "actpass");
    }

    private String writeAnswer() {
        List<Section> sections = new ArrayList<Section>();
        for (Section remote : parse(remoteDescription.description)) {
            boolean recv = remote.direction.equals("sendrecv") || remote.direction.equals("sendonly");
            boolean canSend = remote.direction.equals("sendrecv") || remote.direction.equals("recvonly");
            List<String[]> msids;
            if (unifiedPlan) {
                msids = new ArrayList<String[]>();
                RtpTransceiver match = null;
                for (RtpTransceiver t : transceivers) {
                    if (remote.mid.equals(t.getMid())) match = t;
                }
                if (match == null) {
                    for (RtpTransceiver t : transceivers) {
                        String k = t.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO ? "audio" : "video";
                        if (t.getMid() == null && k.equals(remote.kind)) {
                            t.setMid(remote.mid);
                            match = t;
                            break;
                        }
                    }
                }
                if (match != null && match.getSender().track() != null && match.getDirection() != RtpTransceiver.RtpTransceiverDirection.RECV_ONLY) {
                    for (String id : match.getSender().getStreams()) msids.add(new String[]{id, match.getSender().track().id()});
                }
            } else {
                msids = localMsids(remote.kind);
            }
            boolean send = canSend && !msids.isEmpty();
            sections.add(section(remote.kind, remote.mid, direction(send, recv), send ? msids : null));
        }
        return write(sections, "active");
    }

    private static Section section(String kind, String mid, String direction, List<String[]> msids) {
        Section s = new Section();
        s.kind = kind;
        s.mid = mid;
        s.direction = direction;
        if (msids != null) s.msids.addAll(msids);
        return s;
    }

    private String write(List<Section> sections, String setup) {
        StringBuilder b = new StringBuilder();
        b.append("v=0\r\n");
        b.append("o=- ").append(sessionId).append(' ').append(version++).append(" IN IP4 127.0.0.1\r\n");
        b.append("s=-\r\nt=0 0\r\n");
        b.append("a=group:BUNDLE");
        for (Section s : sections) b.append(' ').append(s.mid);
        b.append("\r\n");
        b.append("a=msid-semantic: WMS");
        List<String> streams = new ArrayList<String>();
        for (Section s : sections) for (String[] m : s.msids) if (!streams.contains(m[0])) streams.add(m[0]);
        for (String id : streams) b.append(' ').append(id);
        b.append("\r\n");
        for (Section s : sections) {
            boolean audio = "audio".equals(s.kind);
            b.append("m=").append(s.kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(audio ? "111" : "96 97").append("\r\n");
            b.append("c=IN IP4 0.0.0.0\r\n");
            b.append("a=rtcp:9 IN IP4 0.0.0.0\r\n");
            b.append("a=ice-ufrag:").append(ufrag).append("\r\n");
            b.append("a=ice-pwd:").append(pwd).append("\r\n");
            b.append("a=setup:").append(setup).append("\r\n");
            b.append("a=mid:").append(s.mid).append("\r\n");
            b.append("a=").append(s.direction).append("\r\n");
            b.append("a=rtcp-mux\r\n");
            if (audio) {
                b.append("a=rtpmap:111 opus/48000/2\r\n");
                b.append("a=rtcp-fb:111 transport-cc\r\n");
                b.append("a=fmtp:111 minptime=10;useinbandfec=1\r\n");
            } else {
                b.append("a=rtpmap:96 VP8/90000\r\n");
                b.append("a=rtcp-fb:96 nack\r\n");
                b.append("a=rtcp-fb:96 nack pli\r\n");
                b.append("a=rtpmap:97 rtx/90000\r\n");
                b.append("a=fmtp:97 apt=96\r\n");
            }
            for (String[] m : s.msids) {
                if (unifiedPlan) b.append("a=msid:").append(m[0]).append(' ').append(m[1]).append("\r\n");
                else b.append("a=ssrc:").append(Math.abs((m[0] + m[1] + sessionId).hashCode())).append(" msid:")
                        .append(m[0]).append(' ').append(m[1]).append("\r\n");
            }
        }
        return b.toString();
    }

    /** The media sections of an SDP text. */
    private static List<Section> parse(String sdp) {
        List<Section> list = new ArrayList<Section>();
        Section cur = null;
        int index = 0;
        for (String line : sdp.split("\r?\n")) {
            line = line.trim();
            if (line.startsWith("m=")) {
                cur = new Section();
                int sp = line.indexOf(' ');
                cur.kind = line.substring(2, sp < 0 ? line.length() : sp);
                cur.mid = String.valueOf(index++);
                list.add(cur);
            } else if (cur == null) {
                continue;
            } else if (line.startsWith("a=mid:")) {
                cur.mid = line.substring(6);
            } else if (line.equals("a=sendrecv") || line.equals("a=sendonly") || line.equals("a=recvonly") || line.equals("a=inactive")) {
                cur.direction = line.substring(2);
            } else if (line.startsWith("a=msid:")) {
                String[] p = line.substring(7).split(" ");
                cur.msids.add(new String[]{p[0], p.length > 1 ? p[1] : p[0] + cur.kind});
            } else if (line.startsWith("a=ssrc:") && line.contains(" msid:")) {
                String[] p = line.substring(line.indexOf(" msid:") + 6).split(" ");
                String[] m = new String[]{p[0], p.length > 1 ? p[1] : p[0] + cur.kind};
                boolean known = false;
                for (String[] x : cur.msids) known |= x[0].equals(m[0]) && x[1].equals(m[1]);
                if (!known) cur.msids.add(m);
            } else if (line.startsWith("a=candidate:")) {
                cur.candidates++;
            }
        }
        return list;
    }

    /** Makes the tracks the remote side sends known as remote streams, and reports the new ones. */
    private void addRemoteTracks(List<Section> sections) {
        List<MediaStream> added = new ArrayList<MediaStream>();
        for (Section s : sections) {
            if (!s.direction.equals("sendrecv") && !s.direction.equals("sendonly")) continue;
            List<String[]> msids = s.msids;
            if (msids.isEmpty()) {
                msids = new ArrayList<String[]>();
                msids.add(new String[]{"default", "default" + s.kind});
            }
            for (String[] m : msids) {
                MediaStream ms = remoteStreams.get(m[0]);
                if (ms == null) {
                    ms = new MediaStream(m[0]);
                    remoteStreams.put(m[0], ms);
                    added.add(ms);
                }
                MediaStreamTrack track = null;
                for (MediaStreamTrack t : "audio".equals(s.kind) ? ms.audioTracks : ms.videoTracks) {
                    if (t.id().equals(m[1])) track = t;
                }
                if (track != null) continue;
                MediaStreamTrack.MediaType type;
                if ("audio".equals(s.kind)) {
                    AudioTrack a = new AudioTrack(m[1]);
                    ms.addTrack(a);
                    track = a;
                    type = MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
                } else {
                    VideoTrack v = new VideoTrack(m[1], null);
                    ms.addTrack(v);
                    track = v;
                    type = MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
                }
                RtpReceiver receiver;
                if (unifiedPlan) {
                    RtpTransceiver t = new RtpTransceiver(type, null,
                            new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY));
                    t.setMid(s.mid);
                    receiver = t.getReceiver();
                    observer.onTrack(t);
                } else {
                    receiver = new RtpReceiver();
                }
                observer.onAddTrack(receiver, new MediaStream[]{ms});
            }
        }
        for (MediaStream ms : added) observer.onAddStream(ms);
    }
}
