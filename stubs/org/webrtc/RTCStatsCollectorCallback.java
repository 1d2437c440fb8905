// Stand-in for libwebrtc's org.webrtc.RTCStatsCollectorCallback: receives a standard statistics report.
package org.webrtc;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
