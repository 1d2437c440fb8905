// Stand-in for libwebrtc's org.webrtc.H264Utils: the SDP parameters of the H264 profiles.
package org.webrtc;

import java.util.HashMap;
import java.util.Map;

class H264Utils {
    public static final String H264_FMTP_PROFILE_LEVEL_ID = "profile-level-id";
    public static final String H264_FMTP_LEVEL_ASYMMETRY_ALLOWED = "level-asymmetry-allowed";
    public static final String H264_FMTP_PACKETIZATION_MODE = "packetization-mode";
    public static final String H264_PROFILE_CONSTRAINED_BASELINE = "42e0";
    public static final String H264_PROFILE_CONSTRAINED_HIGH = "640c";
    public static final String H264_LEVEL_3_1 = "1f";

    public static Map<String, String> getDefaultH264Params(boolean isHighProfile) {
        Map<String, String> params = new HashMap<String, String>();
        params.put(H264_FMTP_LEVEL_ASYMMETRY_ALLOWED, "1");
        params.put(H264_FMTP_PACKETIZATION_MODE, "1");
        params.put(H264_FMTP_PROFILE_LEVEL_ID,
                (isHighProfile ? H264_PROFILE_CONSTRAINED_HIGH : H264_PROFILE_CONSTRAINED_BASELINE) + H264_LEVEL_3_1);
        return params;
    }
}
