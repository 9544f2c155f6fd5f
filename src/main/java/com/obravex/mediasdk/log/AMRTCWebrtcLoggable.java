/*
 * Eager singleton: the private constructor and the final static field mean getInstance always
 * returns the one instance created when the class loads.
 */
package com.obravex.mediasdk.log;

/**
 * 接收 WebRTC 底层日志（PeerConnectionFactory.startAccumulatedLoggable）的单例。
 */
public class AMRTCWebrtcLoggable {
    private static final AMRTCWebrtcLoggable INSTANCE = new AMRTCWebrtcLoggable();

    private AMRTCWebrtcLoggable() {
    }

    public static AMRTCWebrtcLoggable getInstance() {
        return INSTANCE;
    }
}
