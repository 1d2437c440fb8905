// Stand-in for libwebrtc's org.webrtc.StatsObserver: receives the legacy statistics reports.
package org.webrtc;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
