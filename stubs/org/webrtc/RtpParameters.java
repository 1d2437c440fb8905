// Stand-in for libwebrtc's org.webrtc.RtpParameters: the encodings a sender is asked to produce.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpParameters {
    public static class Encoding {
        public Integer maxBitrateBps;
        public Integer maxFramerate;

        /**
         * Ignores rid, active and scaleResolutionDownBy, which libwebrtc keeps as fields.
         */
        public Encoding(String rid, boolean active, Double scaleResolutionDownBy) {
        }
    }

    public final List<Encoding> encodings;

    public RtpParameters(List<Encoding> encodings) {
        this.encodings = encodings == null ? new ArrayList<Encoding>() : encodings;
    }
}
