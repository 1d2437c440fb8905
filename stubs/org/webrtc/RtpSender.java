// Stand-in for libwebrtc's org.webrtc.RtpSender: the track a connection sends and its encoding parameters.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpSender {
    private final MediaStreamTrack track;
    private final List<String> streamIds;
    private RtpParameters parameters;

    RtpSender(MediaStreamTrack track, List<String> streamIds, List<RtpParameters.Encoding> encodings) {
        this.track = track;
        this.streamIds = streamIds == null ? new ArrayList<String>() : new ArrayList<String>(streamIds);
        List<RtpParameters.Encoding> list = new ArrayList<RtpParameters.Encoding>();
        if (encodings != null && !encodings.isEmpty()) list.addAll(encodings);
        else list.add(new RtpParameters.Encoding(null, true, null));
        this.parameters = new RtpParameters(list);
    }

    public MediaStreamTrack track() {
        return track;
    }

    public List<String> getStreams() {
        return streamIds;
    }

    /**
     * Returns the same object each time, so changes to it show before setParameters is called,
     * unlike libwebrtc, where each call builds a new copy.
     */
    public RtpParameters getParameters() {
        return parameters;
    }

    public boolean setParameters(RtpParameters parameters) {
        if (parameters == null) return false;
        this.parameters = parameters;
        return true;
    }
}
