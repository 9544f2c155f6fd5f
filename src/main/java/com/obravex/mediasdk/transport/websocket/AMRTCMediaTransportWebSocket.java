/*
 * Registration variant of the base WebSocket transport that also tracks a server-assigned session
 * id (sid). A 200 reply carrying a sid stores it, reports it to the media callback and sets
 * Registered. A 200 without a sid is accepted only if an earlier sid is stored. Otherwise
 * registration is resent until 15 consecutive failures, after which the state becomes
 * RegisteredFailed. generateRegisterMessage copies the stored sid into regInfo, so re-registration
 * after a reconnect carries it.
 */
package com.obravex.mediasdk.transport.websocket;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.obravex.mediasdk.log.AMRTCLogger;
import com.obravex.mediasdk.transport.AMRTCMediaTransportState;
import com.obravex.mediasdk.util.AMRTCUtils;
import com.obravex.mediasdk.util.JSONUtils;

import okhttp3.OkHttpClient;

public class AMRTCMediaTransportWebSocket extends AMRTCMediaTransportBaseWebSocket {
    private static final String TAG = "AMRTCMediaTransportWebSocket";
    private static final int MAX_REGISTER_COUNT = 15;
    /**
     * Shared by the missing-sid and non-200 paths; reset on any accepted reply.
     */
    private int mReRegisterCount = 0;
    /**
     * Kept across reconnects so later registrations can present it and a reply without a sid can
     * still be accepted.
     */
    private String mSid;

    public AMRTCMediaTransportWebSocket(JSONObject param, String biz, boolean isCmMeetingChannel, OkHttpClient client) {
        super(param, biz, isCmMeetingChannel, client);
    }

    @Override
    void handleWsMeetingMsg(JSONObject message) {
        int responseCode = message.getIntValue("responseCode");
        if (responseCode == 200) {
            AMRTCLogger.info(TAG, " rtc ws register success");
            JSONObject body = JSONUtils.getJSONObject(message, "body");
            // A non-empty sid from the reply body replaces any stored one.
            String sid = body.getString("sid");
            if (!TextUtils.isEmpty(sid)) {
                mSid = sid;
                if (mMediaCallback != null) {
                    // The media side receives the sid before the Registered state change.
                    mMediaCallback.onMediaSid(sid);
                }
                setState(AMRTCMediaTransportState.kAMRTCMediaTransportStateRegistered);
                mReRegisterCount = 0;
            } else if (!TextUtils.isEmpty(mSid)) {
                //断网情况，不返回sid
                setState(AMRTCMediaTransportState.kAMRTCMediaTransportStateRegistered);
                mReRegisterCount = 0;
            } else {
                //重试
                mReRegisterCount++;
                if (mReRegisterCount >= MAX_REGISTER_COUNT) {
                    setState(AMRTCMediaTransportState.kAMRTCMediaTransportStateRegisteredFailed);
                    JSONObject userInfo = new JSONObject();
                    userInfo.put("responseCode", message.getIntValue("responseCode"));
                    userInfo.put("responseMsg", "register failed , sid is empty");
                    if (mMediaCallback != null) {
                        mMediaCallback.onRegisterFailed(userInfo);
                    }
                } else {
                    sendRegisterInfo();
                }
            }
        } else {
            JSONObject userInfo = new JSONObject();
            if (message.getInteger("responseCode") != null) {
                userInfo.put("responseCode", message.getIntValue("responseCode"));
            }
            userInfo.put("responseMsg", message.getString("responseMsg"));
            AMRTCLogger.warn(TAG, "register failed and " + userInfo);
            mReRegisterCount++;
            // Failed replies 1 to 14 each trigger a resend; the 15th gives up and reports.
            if (mReRegisterCount < MAX_REGISTER_COUNT) {
                sendRegisterInfo();
            } else {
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
        // Writes into regInfo in place, so the sid stays there for every later register message as
        // well.
        if (mRegInfo != null && !TextUtils.isEmpty(mSid)) {
            mRegInfo.put("sid", mSid);
        }
        registerMsg.put("body", mRegInfo);
        return registerMsg;
    }

    @Override
    public String getSessionId() {
        return mSid;
    }
}
