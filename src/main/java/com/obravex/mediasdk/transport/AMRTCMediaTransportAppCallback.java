package com.obravex.mediasdk.transport;

import com.alibaba.fastjson.JSONObject;

/**
 * App-facing transport events; messages without a topic arrive here.
 */
public interface AMRTCMediaTransportAppCallback {
    void OnReceiveAppMessage(JSONObject message);

    void onReconnectedFailed();

    void onConnectState(AMRTCMediaTransportState state);
}
