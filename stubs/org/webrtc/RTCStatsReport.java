// Stand-in for libwebrtc's org.webrtc.RTCStatsReport: the standard statistics of one connection, by id.
package org.webrtc;

import java.util.Map;

/**
 * Lacks getTimestampUs, which libwebrtc's RTCStatsReport has.
 */
public class RTCStatsReport {
    private final Map<String, RTCStats> stats;

    public RTCStatsReport(Map<String, RTCStats> stats) {
        this.stats = stats;
    }

    public Map<String, RTCStats> getStatsMap() {
        return stats;
    }
}
