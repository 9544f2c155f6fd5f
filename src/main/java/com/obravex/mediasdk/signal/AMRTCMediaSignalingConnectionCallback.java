package com.obravex.mediasdk.signal;

import com.alibaba.fastjson.JSONObject;

import org.webrtc.SessionDescription;

/**
 * 信令事件回调
 */
public interface AMRTCMediaSignalingConnectionCallback {
    void connectSignaling(boolean success);

    /**
     * type "answer" means a remote answer; any other type is taken as an offer.
     */
    void getRemoteSdp(String sdp, String type, JSONObject msg);

    void answerSignaling(SessionDescription remoteSDP);

    void hangupSignaling(JSONObject body, boolean isRemote);

    void getSignalResponseError(JSONObject msg);

    /**
     * info holds causeCode (10001 register failed, 10002 reconnect failed) and cause.
     */
    void signalingConnectedFailed(JSONObject info);

    void onGetSignalStateToSls(JSONObject info);

    void onGetSignalChannelOpenState(boolean open);

    void ringSignaling(JSONObject content);

    void getStreamChange(JSONObject content, boolean add);

    void onNetGrade(JSONObject content);

    void onNetWeak(JSONObject content);

    void onCloseVideo(JSONObject content);

    void onOpenVideo(JSONObject content);

    void onWebRtcMsg(int type);

    void dtmf(int code);
}
