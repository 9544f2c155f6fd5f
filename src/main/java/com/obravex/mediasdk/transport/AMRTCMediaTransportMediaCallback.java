package com.obravex.mediasdk.transport;

import com.alibaba.fastjson.JSONObject;

public interface AMRTCMediaTransportMediaCallback {
    void onConnectState(AMRTCMediaTransportState state);

    void onReceiveMediaMessage(JSONObject msg);

    void onMediaSid(String mediaSid);

    /**
     * info holds responseMsg and, when the server sent one, responseCode.
     */
    void onRegisterFailed(JSONObject info);

    void onReconnectedFailed();
}
