// Stand-in for libwebrtc's org.webrtc.RTCStats: one standard statistics object and its members.
package org.webrtc;

import java.util.Map;

/**
 * Lacks getId and getTimestampUs, which libwebrtc's RTCStats has.
 */
public class RTCStats {
    private final String type;
    private final String id;
    private final Map<String, Object> members;

    public RTCStats(String type, String id, Map<String, Object> members) {
        this.type = type;
        this.id = id;
        this.members = members;
    }

    public String getType() {
        return type;
    }

    public Map<String, Object> getMembers() {
        return members;
    }

    @Override
    public String toString() {
        return "{type: " + type + ", id: " + id + ", " + members + "}";
    }
}
