// Stand-in for libwebrtc's org.webrtc.StatsReport: one legacy statistics report, as named values.
package org.webrtc;

public class StatsReport {
    public static class Value {
        public final String name;
        public final String value;

        public Value(String name, String value) {
            this.name = name;
            this.value = value;
        }

        @Override
        public String toString() {
            return name + ": " + value;
        }
    }

    public final String id;
    public final String type;
    public final Value[] values;

    /**
     * Takes no timestamp, unlike libwebrtc's report, which also has a timestamp field.
     */
    public StatsReport(String id, String type, Value[] values) {
        this.id = id;
        this.type = type;
        this.values = values;
    }
}
