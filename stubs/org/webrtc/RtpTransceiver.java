// Stand-in for libwebrtc's org.webrtc.RtpTransceiver: a sender and receiver pair of one media section.
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RtpTransceiver {
    public enum RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE, STOPPED }

    public static final class RtpTransceiverInit {
        private final RtpTransceiverDirection direction;
        private final List<String> streamIds;
        private final List<RtpParameters.Encoding> sendEncodings;

        public RtpTransceiverInit() {
            this(RtpTransceiverDirection.SEND_RECV);
        }

        public RtpTransceiverInit(RtpTransceiverDirection direction) {
            this(direction, Collections.<String>emptyList(), Collections.<RtpParameters.Encoding>emptyList());
        }

        public RtpTransceiverInit(RtpTransceiverDirection direction, List<String> streamIds) {
            this(direction, streamIds, Collections.<RtpParameters.Encoding>emptyList());
        }

        public RtpTransceiverInit(RtpTransceiverDirection direction, List<String> streamIds, List<RtpParameters.Encoding> sendEncodings) {
            this.direction = direction;
            this.streamIds = new ArrayList<String>(streamIds);
            this.sendEncodings = new ArrayList<RtpParameters.Encoding>(sendEncodings);
        }
    }

    private final MediaStreamTrack.MediaType mediaType;
    private final RtpSender sender;
    private final RtpReceiver receiver;
    private RtpTransceiverDirection direction;
    private String mid;

    RtpTransceiver(MediaStreamTrack.MediaType mediaType, MediaStreamTrack track, RtpTransceiverInit init) {
        this.mediaType = mediaType;
        if (init == null) init = new RtpTransceiverInit();
        this.direction = init.direction;
        this.sender = new RtpSender(track, init.streamIds, init.sendEncodings);
        // The receiver carries no track, unlike libwebrtc, whose RtpReceiver gives the remote
        // track.
        this.receiver = new RtpReceiver();
    }

    public MediaStreamTrack.MediaType getMediaType() {
        return mediaType;
    }

    public String getMid() {
        return mid;
    }

    void setMid(String mid) {
        this.mid = mid;
    }

    public RtpSender getSender() {
        return sender;
    }

    public RtpReceiver getReceiver() {
        return receiver;
    }

    /**
     * Never changes after construction, because there is no setDirection here, unlike libwebrtc's
     * RtpTransceiver.
     */
    public RtpTransceiverDirection getDirection() {
        return direction;
    }
}
