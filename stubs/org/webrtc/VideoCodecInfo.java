// Stand-in for libwebrtc's org.webrtc.VideoCodecInfo: a codec name and its SDP parameters.
package org.webrtc;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class VideoCodecInfo {
    public final String name;
    public final Map<String, String> params;

    public VideoCodecInfo(String name, Map<String, String> params) {
        this.name = name;
        this.params = params == null ? new HashMap<String, String>() : params;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof VideoCodecInfo)) return false;
        VideoCodecInfo o = (VideoCodecInfo) obj;
        return name.equalsIgnoreCase(o.name) && params.equals(o.params);
    }

    @Override
    public int hashCode() {
        return name.toUpperCase(Locale.ROOT).hashCode() * 31 + params.hashCode();
    }

    @Override
    public String toString() {
        return "VideoCodec{" + name + " " + params + "}";
    }
}
