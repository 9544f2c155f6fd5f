package com.obravex.mediasdk.connection;

/**
 * A relay address found by detection with its round-trip time in ms.
 */
public class AMRTCDetectRelayInfo {
    public final String iceServerIp;
    public final int rtt;

    public AMRTCDetectRelayInfo(String iceServerIp, int rtt) {
        this.iceServerIp = iceServerIp;
        this.rtt = rtt;
    }
}
