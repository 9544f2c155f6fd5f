package com.obravex.mediasdk.connection;

import com.obravex.mediasdk.stream.AMRTCMediaStream;

/**
 * media connection event callback
 * used for monitoring AMRTCMediaConnection callback
 */

public interface AMRTCMediaConnectionEventCallback {

    /**
     * callback when data is received
     * @param data received data
     */
    void onData(String data);

    /**
     * callback when the call is hung up
     */
    void onHangUp(int code, String data);

    /**
     * 对端被呼叫，呼叫者ringing
     * @param ringing t/f
     */
    void onRing(boolean ringing);

    /**
     * callback for stream event
     * @param event event type
     */
    void onStreamEvent(AMRTCMediaStreamEvent event, AMRTCMediaStream stream);

    /**
     * callback for connection Event
     * @param event connection event
     */
    void onRTCConnectionEvent(AMRTCMediaConnectionEvent event);

    /**
     * callback for signal error
     * @param code error code
     * @param msg error message
     */
    void onSignalError(int code, String msg);

    /**
     * Has an empty default body, so implementers need not override it; it is the only optional
     * callback here.
     */
    default void onWebRtcMsg(int msgId) {
    }
}
