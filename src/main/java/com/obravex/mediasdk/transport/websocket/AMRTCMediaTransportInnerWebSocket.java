/*
 * Registration variant of the base WebSocket transport that judges meeting replies by their
 * response code alone. A reply with responseCode 200 sets Registered and clears the failure count.
 * Any other reply is counted, and from the fifteenth consecutive one on, the state becomes
 * RegisteredFailed and the media callback receives the code and message. It never resends
 * registration itself after a failed reply.
 */
package com.obravex.mediasdk.transport.websocket;

import com.alibaba.fastjson.JSONObject;
import com.obravex.mediasdk.log.AMRTCLogger;
import com.obravex.mediasdk.transport.AMRTCMediaTransportState;
import com.obravex.mediasdk.util.AMRTCUtils;

import okhttp3.OkHttpClient;

public class AMRTCMediaTransportInnerWebSocket extends AMRTCMediaTransportBaseWebSocket {
    private static final String TAG = "AMRTCMediaTransportWebSocket";
    private static final int MAX_REGISTER_COUNT = 15;
    /**
     * Consecutive non-200 replies since the last success.
     */
    private int mReRegisterCount = 0;
    private String mSid;

    public AMRTCMediaTransportInnerWebSocket(JSONObject param, String biz, boolean isCmMeetingChannel, OkHttpClient client) {
        super(param, biz, isCmMeetingChannel, client);
    }

    @Override
    void handleWsMeetingMsg(JSONObject message) {
        // getIntValue yields 0 when the field is missing, so such a reply counts as a failure.
        int responseCode = message.getIntValue("responseCode");
        if (responseCode == 200) {
            AMRTCLogger.info(TAG, " rtc ws register success");
            setState(AMRTCMediaTransportState.kAMRTCMediaTransportStateRegistered);
            mReRegisterCount = 0;
        } else {
            JSONObject userInfo = new JSONObject();
            if (message.getInteger("responseCode") != null) {
                userInfo.put("responseCode", message.getIntValue("responseCode"));
            }
            userInfo.put("responseMsg", message.getString("responseMsg"));
            AMRTCLogger.warn(TAG, "register failed and " + userInfo);
            mReRegisterCount++;
            // Example: the 15th failed reply sets RegisteredFailed and notifies; a 16th repeats
            // onRegisterFailed, but setState stays silent because the state is unchanged.
            if (mReRegisterCount >= MAX_REGISTER_COUNT) {
                setState(AMRTCMediaTransportState.kAMRTCMediaTransportStateRegisteredFailed);
                if (mMediaCallback != null) {
                    mMediaCallback.onRegisterFailed(userInfo);
                }
            }
        }
    }

    @Override
    JSONObject generateRegisterMessage() {
        JSONObject registerMsg = new JSONObject();
        registerMsg.put("messageId", AMRTCUtils.generateUUID());
        registerMsg.put("requestId", AMRTCUtils.generateUUID());
        if (mIsCmMeetingChannel) {
            registerMsg.put("topic", "wsmessage");
        } else {
            registerMsg.put("topic", "ws_meeting");
        }

        registerMsg.put("messageType", "register");
        registerMsg.put("bornTime", System.currentTimeMillis());
        registerMsg.put("arriveTime", System.currentTimeMillis());
        JSONObject fromInfo = new JSONObject();
        fromInfo.put("sessionId", mRegInfo.get("memberUuid"));
        if (mIsCmMeetingChannel) { //老会控
            fromInfo.put("clientType", "sharesender");
        }
        JSONObject toInfo = new JSONObject();
        toInfo.put("sessionId", "system");
        registerMsg.put("from", fromInfo);
        registerMsg.put("to", toInfo);
        registerMsg.put("body", mRegInfo);
        return registerMsg;
    }

    @Override
    public String getSessionId() {
        return mSid;
    }
}
