package com.obravex.mediasdk.signal;

import com.alibaba.fastjson.JSONObject;

/**
 * A sent request awaiting its response, kept for retransmission.
 */
public class AMRTCMediaSignalingMsg {
    public final JSONObject msg;
    public final long sendTime;
    public final String requestId;

    public AMRTCMediaSignalingMsg(JSONObject msg, long sendTime, String requestId) {
        this.msg = msg;
        this.sendTime = sendTime;
        this.requestId = requestId;
    }
}
