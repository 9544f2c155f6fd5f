package com.obravex.mediasdk.connection;

/**
 * A public (server-reflexive) address found by detection.
 */
public class AMRTCDetectPublicInfo {
    public final String ip;
    public final String networkType;

    public AMRTCDetectPublicInfo(String ip, String networkType) {
        this.ip = ip;
        this.networkType = networkType;
    }
}
