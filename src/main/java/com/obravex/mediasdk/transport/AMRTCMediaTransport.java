/*
 * The contract for a signaling transport: connect and disconnect the link, report its state, and
 * send a message on a topic. Incoming traffic goes to two callbacks, one for the app and one for
 * media. The createByApp flag records who created the transport.
 */
package com.obravex.mediasdk.transport;

/**
 * 信令传输通道
 */
public interface AMRTCMediaTransport {
    void connect();

    void disconnect();

    AMRTCMediaTransportState getCurrentTransportState();

    void sendMsg(String msg, String topic);

    void setMediaTransportAppCallback(AMRTCMediaTransportAppCallback mediaTransportAppCallback);

    void setMediaTransportMediaCallback(AMRTCMediaTransportMediaCallback callback);

    boolean isCreateByApp();

    void setCreateByApp(boolean createByApp);

    String getSessionId();
}
