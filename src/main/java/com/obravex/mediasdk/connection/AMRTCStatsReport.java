/*
 * Holds one report as plain public fields: an id, a type, a timestamp and an array of name/value
 * string pairs (AMRTCValue). The fields are final, but the constructor keeps the array it is
 * given, so the array stays shared with whoever built it.
 */
package com.obravex.mediasdk.connection;

/**
 * Detached copy of a WebRTC stats report.
 */
public class AMRTCStatsReport {
    public final String id;
    public final String type;
    public final double timestamp;
    public final AMRTCValue[] values;

    public AMRTCStatsReport(String id, String type, double timestamp, AMRTCValue[] values) {
        this.id = id;
        this.type = type;
        this.timestamp = timestamp;
        this.values = values;
    }

    public static class AMRTCValue {
        public final String name;
        public final String value;

        public AMRTCValue(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }
}
