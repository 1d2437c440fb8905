// Stand-in for libwebrtc's org.webrtc.RtpSender: the track a connection sends and its encoding parameters.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class RtpSender {
    private final String id = UUID.randomUUID().toString();
    private MediaStreamTrack track;
    private final List<String> streamIds;
    private RtpParameters parameters;

    RtpSender(MediaStreamTrack track, List<String> streamIds, List<RtpParameters.Encoding> encodings) {
        this.track = track;
        this.streamIds = streamIds == null ? new ArrayList<String>() : new ArrayList<String>(streamIds);
        List<RtpParameters.Encoding> list = new ArrayList<RtpParameters.Encoding>();
        if (encodings != null && !encodings.isEmpty()) list.addAll(encodings);
        else list.add(new RtpParameters.Encoding(null, true, null));
        this.parameters = new RtpParameters(UUID.randomUUID().toString(), list);
    }

    public String id() {
        return id;
    }

    public MediaStreamTrack track() {
        return track;
    }

    public boolean setTrack(MediaStreamTrack track, boolean takeOwnership) {
        this.track = track;
        return true;
    }

    public List<String> getStreams() {
        return streamIds;
    }

    public RtpParameters getParameters() {
        return parameters;
    }

    public boolean setParameters(RtpParameters parameters) {
        if (parameters == null) return false;
        this.parameters = parameters;
        return true;
    }

    public void dispose() {
        track = null;
    }
}
