/*
 * Runs a request/response signaling protocol for a WebRTC media session over an
 * AMRTCMediaTransport. It wraps SDP offers, answers, subscriptions and hangups in JSON envelopes
 * and routes incoming ones to an AMRTCMediaSignalingConnectionCallback. The transport reports
 * state changes and messages back through the AMRTCMediaTransportMediaCallback methods. On the
 * first Registered state the connection sends its create request, or reports itself connected, and
 * starts a heartbeat and a retry timer. Each request sent gets a fresh requestId and waits in
 * mMsgCache until a response with that id arrives, being resent while unanswered. A two-thread
 * scheduler runs the timers, so the cache and flags are touched from those threads as well as from
 * the transport's callbacks.
 */
package com.obravex.mediasdk.signal;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obravex.mediasdk.log.AMRTCLogger;
import com.obravex.mediasdk.transport.AMRTCMediaTransport;
import com.obravex.mediasdk.transport.AMRTCMediaTransportMediaCallback;
import com.obravex.mediasdk.transport.AMRTCMediaTransportState;
import com.obravex.mediasdk.util.AMRTCUtils;
import com.obravex.mediasdk.util.JSONUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.webrtc.SessionDescription;

public class AMRTCMediaSignalingConnection implements AMRTCMediaTransportMediaCallback{
    // heart beat interval
    private static final int HEART_BEAT_INTERVAL = 30000;

    // Waiting for the return timeout
    private static final int SIGNAL_REQUEST_TIMEOUT = 5000;

    // whether the signaling transport is normal
    private static final int CHECK_TRANSPORT_REQUEST_INTERVAL = 5000;

    // Regularly check check timer interval
    private static final int CHECK_REQUEST_INTERVAL = 1000;

    private static final String TAG = "AMRTCMediaSignalingConnection";

    /**
     * Sent requests awaiting a response, keyed by requestId; concurrent because the transport
     * callback removes entries while the check timer thread scans and re-inserts them. Keepalives
     * and responses are never stored here.
     */
    private ConcurrentHashMap<String, AMRTCMediaSignalingMsg> mMsgCache = new ConcurrentHashMap<>();

    /**
     * Set by the first Registered state; later registrations send an attach info message instead
     * of a second create and heartbeat start.
     */
    private boolean mIsAlreadyCreate = false;

    // 是否发送心跳
    private boolean mShouldHeartBeat = false;

    // 信令链路
    private AMRTCMediaTransport mAMRTCMediaTransport;

    //是否发送create
    private boolean mIsSendCreateRequest;


    // callback
    private AMRTCMediaSignalingConnectionCallback mAMRTCMediaSignalingConnectionCallback;

    // the params for sls rtc interface
    private JSONObject mBizInfo;  //The external business layer passes in params
    /**
     * Attached as bizHeader to every outgoing envelope, requests and responses alike, when
     * non-null.
     */
    private JSONObject mBizHeader; //The external business layer passes in bizHeader

    // schedule executor
    private ScheduledExecutorService mScheduledExecutorService;

    /**
     * Addressee of every message on the meeting channel and unused otherwise; taken from bizInfo's
     * remoteSessionId or a new UUID.
     */
    private String mRemoteSessionId;

    // client type
    private String mClientType;

    // heart beat timer
    private ScheduledFuture mHeartBeatTimer;

    //checkTimer
    private ScheduledFuture mCheckRequestTimer;

    /**
     * Started on a Close state and cancelled on the next Open state.
     */
    private ScheduledFuture mCheckTransportStateTimer;

    /**
     * Session id sent as body.sid and from.sessionId; starts from bizInfo or a new UUID and is
     * replaced whenever the transport reports one through onMediaSid.
     */
    private String mMediaSid;

    /**
     * Shared traceId for all envelopes; if empty, each envelope gets its own fresh UUID instead.
     */
    private String mTraceId;

    /**
     * Switches generateMessage to meeting-channel addressing and extra body fields.
     */
    private final boolean mIsCmMeetingChannel;

    /**
     * Registers this object as the transport's media callback, so every transport state and
     * message event arrives here. An empty clientType falls back to a fixed default, and each id
     * missing from bizInfo gets its own random UUID. Nothing is sent until connect() leads to a
     * Registered state.
     */
    public AMRTCMediaSignalingConnection(AMRTCMediaTransport amrtcMediaTransport, AMRTCMediaSignalingConnectionCallback signalingCallback,
                                         boolean isSendCreate, JSONObject bizInfo, JSONObject bizHeader, String clientType, boolean isCmMeetingChannel) {
        mAMRTCMediaTransport = amrtcMediaTransport;
        mAMRTCMediaSignalingConnectionCallback = signalingCallback;
        mIsSendCreateRequest = isSendCreate;
        mBizInfo = bizInfo;
        mBizHeader = bizHeader;

        mClientType = clientType;
        if (TextUtils.isEmpty(mClientType)) {
            mClientType = "Android_mediaSDK";
        }

        mAMRTCMediaTransport.setMediaTransportMediaCallback(this);
        mMediaSid = JSONUtils.getString(bizInfo,"mediaSid",AMRTCUtils.generateUUID());
        mTraceId = JSONUtils.getString(bizInfo,"traceId",AMRTCUtils.generateUUID());
        mRemoteSessionId = JSONUtils.getString(bizInfo,"remoteSessionId",AMRTCUtils.generateUUID());

        mScheduledExecutorService = Executors.newScheduledThreadPool(2);
        // cm meeting channel
        mIsCmMeetingChannel = isCmMeetingChannel;
    }

    /**
     * Only a transport still in its New state is connected, so repeated calls do not reconnect;
     * the outcome is later reported through onConnectState.
     */
    public void connect() {
        AMRTCLogger.info(TAG, "begin connect");
        if (mAMRTCMediaTransport.getCurrentTransportState() == AMRTCMediaTransportState.kAMRTCMediaTransportStateNew) {
            mAMRTCMediaTransport.connect();
        }
    }

    /**
     * Stops the heartbeat and retry timer and drops pending requests before shutting down the
     * scheduler, so nothing is resent. The transport and callback are nulled, after which sends
     * return without effect and incoming events reach no one.
     */
    public void disconnect() {
        AMRTCLogger.debug(TAG, "disconnect");
        stopHeartBeat();
        stopCheckRequestTimer();
        mMsgCache.clear();
        if (null != mAMRTCMediaTransport) {
            mAMRTCMediaTransport.disconnect();
            mAMRTCMediaTransport = null;
        }
        if (mScheduledExecutorService != null && !mScheduledExecutorService.isShutdown()) {
            mScheduledExecutorService.shutdown();
            mScheduledExecutorService = null;
        }
        mAMRTCMediaSignalingConnectionCallback = null;
    }

    /**
     * An empty SDP is only logged; the invite still goes out with that empty sdp field. Like every
     * request, it is dropped silently unless the transport is Registered.
     */
    public void sendInviteMessageWithSDP(SessionDescription sdp) {
        if (TextUtils.isEmpty(sdp.description)) {
            AMRTCLogger.warn(TAG, "send invite message with empty sdp");
        }
        JSONObject body = new JSONObject();
        JSONObject jsep = new JSONObject();
        jsep.put("type", sdp.type);
        jsep.put("sdp", sdp.description);
        body.put("jsep", jsep);
        sendRequestWithType("invite", body);
    }

    /**
     * The jsep type is always the string answer, whatever type the given description carries.
     */
    public void sendAnswerMessageWithSDP(SessionDescription sdp) {
        if (TextUtils.isEmpty(sdp.description)) {
            AMRTCLogger.warn(TAG, " send answer message with null sdp");
        }
        JSONObject body = new JSONObject();
        JSONObject jsep = new JSONObject();
        jsep.put("type", "answer");
        jsep.put("sdp", sdp.description);
        body.put("jsep", jsep);
        sendRequestWithType("answer", body);
    }

    /**
     * Writes type into the caller's object and sends that same object as the body, so extraInfo
     * must not be null and is changed by the call; the heartbeat uses this with type keepalive.
     */
    public void sendInfoMessageWithSDP(String info, JSONObject extraInfo) {
        extraInfo.put("type", info);
        sendRequestWithType("info", extraInfo);
    }

    /**
     * A null extraInfo becomes an empty body, and jsep is added only for a non-empty SDP, so a
     * modify can carry extra fields alone.
     */
    public void sendModifyMessageWithSDP(SessionDescription sdp, JSONObject extraInfo) {
        if (extraInfo == null) {
            extraInfo = new JSONObject();
        }

        if (sdp != null && !TextUtils.isEmpty(sdp.description)) {
            JSONObject jsep = new JSONObject();
            jsep.put("type", sdp.type);
            jsep.put("sdp", sdp.description);
            extraInfo.put("jsep", jsep);
        }

        sendRequestWithType("modify", extraInfo);
    }

    /**
     * sdp must be non-null because its description is read directly; an empty description just
     * omits jsep, and streams is added only for a non-empty id list.
     */
    public void sendSubscribeMessageWithSDP(SessionDescription sdp, List<String> streamIds) {
        JSONObject body = new JSONObject();

        if (!TextUtils.isEmpty(sdp.description)) {
            JSONObject jsep = new JSONObject();
            jsep.put("type", sdp.type);
            jsep.put("sdp", sdp.description);
            body.put("jsep", jsep);
        }

        //subscribe
        if (streamIds != null && streamIds.size() > 0) {
            JSONArray streams = new JSONArray();
            streams.addAll(streamIds);
            body.put("streams", streams);
        }

        sendRequestWithType("subscribe", body);
    }

    /**
     * Builds the same body shape as a subscribe, differing only in messageType.
     */
    public void sendUnSubscribeMessageWithSDP(SessionDescription sdp, List<String> streamIds) {
        JSONObject body = new JSONObject();

        if (!TextUtils.isEmpty(sdp.description)) {
            JSONObject jsep = new JSONObject();
            jsep.put("type", sdp.type);
            jsep.put("sdp", sdp.description);
            body.put("jsep", jsep);
        }

        if (streamIds != null && streamIds.size() > 0) {
            JSONArray streams = new JSONArray();
            streams.addAll(streamIds);
            body.put("streams", streams);
        }

        sendRequestWithType("unsubscribe", body);
    }

    /**
     * Sends the fixed cause code 16 with cause NORMAL_CLEARING; a successful response later
     * triggers hangupSignaling with false.
     */
    public void sendHangup() {
        JSONObject body = new JSONObject();
        body.put("causeCode", 16);
        body.put("cause", "NORMAL_CLEARING");

        sendRequestWithType("hangup", body);
    }

    /**
     * Registered triggers session setup and an SLS notification, Close starts repeated not-open
     * reports, and Open stops them and reports open; RegisteredFailed and other states change
     * nothing here.
     */
    @Override
    public void onConnectState(AMRTCMediaTransportState state) {
        AMRTCLogger.info(TAG, "onConnectState " + state);
        if (state == AMRTCMediaTransportState.kAMRTCMediaTransportStateRegistered) {
           // The first registration does the one-time setup; a later one, after the transport
           // registers again, sends info attach and reuses the existing session instead of
           // creating another.
           if(!mIsAlreadyCreate){
               initCreateRequest();
               startHeartBeat();
           } else {
               sendInfoMessageWithSDP("attach", new JSONObject());
           }

            // 通知SLS，对应的长链通道注册成功
            if (null != mAMRTCMediaSignalingConnectionCallback){
                JSONObject rtcSignalInfo = new JSONObject();
                rtcSignalInfo.put("desc", "SaturnWsRegisteredSuccess");
                mAMRTCMediaSignalingConnectionCallback.onGetSignalStateToSls(rtcSignalInfo);
            }
        } else  if(state == AMRTCMediaTransportState.kAMRTCMediaTransportStateClose) {
            // Reports the channel as not open now and every 5 seconds until an Open state cancels
            // the timer.
            startTransportCheckTimer();
        }else if(state == AMRTCMediaTransportState.kAMRTCMediaTransportStateRegisteredFailed){

        }else if(state == AMRTCMediaTransportState.kAMRTCMediaTransportStateOpen){
            // Stops the not-open reports before reporting open, so the timer stops following this
            // true with false.
            stopTransportCheckTimer();
            if(null != mAMRTCMediaSignalingConnectionCallback){
                mAMRTCMediaSignalingConnectionCallback.onGetSignalChannelOpenState(true);
            }
        }
    }

    @Override
    public void onReceiveMediaMessage(JSONObject msg) {
        // A response matches an earlier request by requestId; removing it first stops the retry
        // timer resending it even if handling the response fails.
        if (msg.getBooleanValue("response")) {
            // 删除缓存
            String msgId = msg.getString("requestId");
            removeSendMessageFromCacheWithId(msgId);
            handleResponseMessage(msg);
        } else {
            handleRequestMessage(msg);
        }
    }

    @Override
    public void onMediaSid(String mediaSid) {
        // Affects only envelopes built afterwards; cached requests keep the sid they were built
        // with, including on resend.
        mMediaSid = mediaSid;
    }

    @Override
    public void onRegisterFailed(JSONObject info) {
        // Uses the transport's responseMsg as cause, falling back to a fixed text when it is
        // empty; causeCode 10001 marks registration failure, 10002 below marks reconnection
        // failure.
        String responseMsg = info.getString("responseMsg");
        if(TextUtils.isEmpty(responseMsg)){
            responseMsg = "onRegisterFailed";
        }
        JSONObject rtcBusinessErrorSignalInfo = new JSONObject();
        rtcBusinessErrorSignalInfo.put("causeCode",10001);
        rtcBusinessErrorSignalInfo.put("cause",responseMsg);
        if(null != mAMRTCMediaSignalingConnectionCallback){
            mAMRTCMediaSignalingConnectionCallback.signalingConnectedFailed(rtcBusinessErrorSignalInfo);
        }
    }

    @Override
    public void onReconnectedFailed() {
        JSONObject rtcParamErrorSignalInfo = new JSONObject();
        rtcParamErrorSignalInfo.put("causeCode",10002);
        rtcParamErrorSignalInfo.put("cause","onReconnectedFailed");
        if(null != mAMRTCMediaSignalingConnectionCallback){
            mAMRTCMediaSignalingConnectionCallback.signalingConnectedFailed(rtcParamErrorSignalInfo);
        }
    }

    /**
     * The flag is set first so any later Registered state takes the attach path. The retry timer
     * starts before create is sent, so an unanswered create is resent; its response then reports
     * the connection through handleResponseMessage.
     */
    private void initCreateRequest() {
        mIsAlreadyCreate = true;
        startCheckRequestTimer();
        AMRTCLogger.info(TAG, "init create request");
        if (mIsSendCreateRequest) {
            // mBizInfo itself is the body, so sid and any meeting-channel fields are written into
            // that object.
            sendRequestWithType("create", mBizInfo);
        } else {
            //call already connected
            if (null != mAMRTCMediaSignalingConnectionCallback) {
                mAMRTCMediaSignalingConnectionCallback.connectSignaling(true);
            }
        }
    }

    /**
     * Checks the state up front so no requestId is made for a message that could not be sent; each
     * request that is sent is cached for retry.
     */
    private void sendRequestWithType(String type, JSONObject extraInfo) {
        if (mAMRTCMediaTransport == null ||
                mAMRTCMediaTransport.getCurrentTransportState() != AMRTCMediaTransportState.kAMRTCMediaTransportStateRegistered) {
            // do nothing
            return;
        }

        String requestId = AMRTCUtils.generateUUID();
        JSONObject msg = generateMessage(requestId, type, extraInfo, false);
        sendMsgInternal(requestId, msg, type, true);
    }

    /**
     * Reuses the peer's requestId so the reply can be matched to the request, and never caches it
     * since responses are not retried.
     */
    private void sendResponseWithType(String type, String requestId, JSONObject extraInfo) {
        JSONObject msg = generateMessage(requestId, type, extraInfo, true);
        sendMsgInternal(requestId, msg, type, false);
    }

    /**
     * extraInfo becomes body and is modified in place. requestId survives resends, but messageId
     * and bornTime are fixed when the envelope is built, so a resent request carries its original
     * values of both.
     */
    private JSONObject generateMessage(String requestId, String messageType, JSONObject extraInfo, boolean isResponse) {
        JSONObject msg = new JSONObject();
        extraInfo.put("sid", mMediaSid);
        msg.put("body", extraInfo);
        msg.put("version", "1");
        msg.put("traceId", TextUtils.isEmpty(mTraceId) ? AMRTCUtils.generateUUID() : mTraceId);
        msg.put("requestId", requestId);
        msg.put("messageId", AMRTCUtils.generateUUID());
        msg.put("topic", "media");
        msg.put("messageType", messageType);
        msg.put("bornTime", System.currentTimeMillis());
        msg.put("encryptedBody", 0);

        JSONObject from = new JSONObject();
        from.put("sessionId", mMediaSid);
        from.put("clientType", mClientType);
        from.put("version", "1");
        msg.put("from", from);

        // On the meeting channel the body also gets these fields, with target read from mBizInfo
        // for every message; body.version is the number 1, while the envelope's version fields are
        // the string 1.
        if (mIsCmMeetingChannel) {
            //try to be compatible with cm meeting channel
            extraInfo.put("bizType", "projector");
            extraInfo.put("pc", 0);
            extraInfo.put("target", mBizInfo.getString("target"));
            extraInfo.put("version", 1);
        }

        // receiver of the message
        JSONObject to = new JSONObject();
        if (mIsCmMeetingChannel) {
            // cm meeting channel: remote sessionId
            to.put("sessionId", mRemoteSessionId);
        } else {
            // otherwise: system
            to.put("sessionId", "system");
        }
        msg.put("to", to);

        // Responses always report code 200 with an empty responseMsg, whatever the handling of the
        // request did.
        if (isResponse) {
            msg.put("response", true);
            msg.put("responseCode", 200);
            msg.put("responseMsg", "");
        }

        //use bizHeader
        if (mBizHeader != null) {
            msg.put("bizHeader", mBizHeader);
        }

        return msg;
    }

    /**
     * Serializes first, then sends and caches only when the transport is Registered at that
     * moment. So a resend while not registered removes the request from the cache for good, and a
     * successful resend re-caches it with the current time, restarting its timeout.
     */
    private void sendMsgInternal(String requestId, JSONObject msg, String type, boolean isNeedCache) {
        AMRTCLogger.info(TAG, "sendMsgInternal ");
        String res = msg.toJSONString();
        // Read once: disconnect() may clear the field on another thread meanwhile.
        AMRTCMediaTransport transport = mAMRTCMediaTransport;
        if (transport != null && transport.getCurrentTransportState()
                == AMRTCMediaTransportState.kAMRTCMediaTransportStateRegistered) {
            transport.sendMsg(res,"");
            AMRTCLogger.info(TAG, "send request with type " + type + "   " + res);
            // Keepalives are not cached, so unanswered heartbeats are never resent.
            if (isNeedCache && !isKeepAlive(msg)) {
                mMsgCache.put(requestId, new AMRTCMediaSignalingMsg(msg, System.currentTimeMillis(), requestId));
            }
        }
    }

    /**
     * A message without a body also counts as keepalive and so is never cached.
     */
    private boolean isKeepAlive(JSONObject msg) {
        JSONObject body = msg.getJSONObject("body");
        if (body != null) {
            String type = body.getString("type");
            return  "keepalive".equals(type);
        }

        return true;
    }


    /**
     * Null or empty ids, such as a response without requestId, are ignored, and an unknown id
     * changes nothing.
     */
    private void removeSendMessageFromCacheWithId(@Nullable String requestId) {
        if (TextUtils.isEmpty(requestId)) {
            return;
        }
        AMRTCLogger.info(TAG, "remove send message with cache id " + requestId);
        if ( mMsgCache.containsKey(requestId) ) {
            AMRTCLogger.info(TAG, "do real remove cache  id " + requestId);
            mMsgCache.remove(requestId);
        }
    }

    /**
     * Cancels any earlier timer first so two heartbeats never run together; with initial delay 0
     * the first keepalive goes out at once.
     */
    private void startHeartBeat(){
        stopHeartBeat();
        mShouldHeartBeat = true;
        mHeartBeatTimer = mScheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                heartBeat();
            }
        },0,HEART_BEAT_INTERVAL, TimeUnit.MILLISECONDS);
    }

    /**
     * Clears the flag before cancelling, so a tick that still runs returns without sending.
     */
    private void stopHeartBeat() {
        //invalidate
        mShouldHeartBeat = false;
        if (mHeartBeatTimer != null) {
            mHeartBeatTimer.cancel(true);
            mHeartBeatTimer = null;
        }
    }

    private void heartBeat() {
        if (!mShouldHeartBeat){
            return;
        }
        // The keepalive goes out as an info request and, by isKeepAlive, is neither cached nor
        // retried.
        sendInfoMessageWithSDP("keepalive", new JSONObject());
    }

    /**
     * Any code but 200, including a missing one that getIntValue reads as 0, goes to
     * getSignalResponseError and nothing else is dispatched. sdp and type stay empty when body or
     * jsep is missing, which makes the SDP cases below do nothing.
     */
    private void handleResponseMessage(JSONObject msg) {
        AMRTCLogger.info(TAG, "handle response message " + msg);
        int responseCode = msg.getIntValue("responseCode");
        if (responseCode != 200) {
            AMRTCLogger.warn(TAG, "handle error  response message " + responseCode);
            if (mAMRTCMediaSignalingConnectionCallback != null) {
                mAMRTCMediaSignalingConnectionCallback.getSignalResponseError(msg);
            }
            return;
        }
        String messageType = msg.getString("messageType");
        String sdp = "";
        String type = "";
        JSONObject body = JSONUtils.getJSONObject(msg, "body");
        if (body != null) {
            JSONObject jsep = body.getJSONObject("jsep");
            if (jsep != null) {
                sdp = jsep.getString("sdp");
                type = jsep.getString("type");
            }
        }

        if (TextUtils.isEmpty(messageType)) {
            AMRTCLogger.error(TAG, "message Type is empty");
            return;
        }

        switch (messageType) {
            case "create":
                //Inform the external layer that long signal channel join the room successfully
                AMRTCLogger.info(TAG, "answer request create");
                if (mAMRTCMediaSignalingConnectionCallback != null) {
                    mAMRTCMediaSignalingConnectionCallback.connectSignaling(true);
                }
                break;

            case "invite":
                //Execute invite response
                if (!TextUtils.isEmpty(sdp) && mAMRTCMediaSignalingConnectionCallback != null) {
                    // body is non-null here because a non-empty sdp can only come from it. answer
                    // true passes the SDP on as the remote ANSWER; otherwise it goes to
                    // getRemoteSdp with its type and the whole message.
                    boolean isAnswer = body.getBooleanValue("answer");
                    if (isAnswer) {
                        //execute  WebRTC's setRemoteDescription
                        SessionDescription remoteSdp = new SessionDescription(SessionDescription.Type.ANSWER, sdp);
                        mAMRTCMediaSignalingConnectionCallback.answerSignaling(remoteSdp);
                    } else {
                        mAMRTCMediaSignalingConnectionCallback.getRemoteSdp(sdp, type, msg);
                    }
                }

                break;
            // The description type comes from jsep through fromCanonicalForm, for example answer
            // to ANSWER, rather than being fixed as in the invite case.
            case "answer":
                //Execute answer response
                if (!TextUtils.isEmpty(sdp) && mAMRTCMediaSignalingConnectionCallback != null) {
                    //execute  WebRTC's setRemoteDescription
                    SessionDescription remoteSdp = new SessionDescription(SessionDescription.Type.fromCanonicalForm(type), sdp);
                    mAMRTCMediaSignalingConnectionCallback.answerSignaling(remoteSdp);
                }
                break;
            // These three share one path: a returned SDP goes to getRemoteSdp with its own type
            // and the full message.
            case "subscribe": // 本端发起，之后服务端返回新的sdp
            case "unsubscribe":
            case "modify":
                // execute WebRTC's setRemoteDescription
                if (!TextUtils.isEmpty(sdp) && mAMRTCMediaSignalingConnectionCallback != null) {
                    mAMRTCMediaSignalingConnectionCallback.getRemoteSdp(sdp, type, msg);
                }
                break;

            case "hangup":
                if (null != mAMRTCMediaSignalingConnectionCallback) {
                    // false marks a hangup confirmed for this side's own request, while a hangup
                    // request from the peer uses true; body may be null here.
                    mAMRTCMediaSignalingConnectionCallback.hangupSignaling(body, false);
                }
                break;
            default:
                AMRTCLogger.warn(TAG, "ignore this msg handle ");
                break;
        }
    }


    /**
     * Dispatches a server-initiated request and then answers it whatever its type, unknown or
     * empty types included, echoing the body back under the same messageType and requestId.
     */
    private void handleRequestMessage(JSONObject msg) {
        AMRTCLogger.info(TAG, "handle request");
        String messageType = msg.getString("messageType");
        String requestId = msg.getString("requestId");
        String sdp = "";
        String type = "";

        // A request without a body is handled, and acknowledged, as one with an empty body.
        JSONObject body = JSONUtils.getJSONObject(msg, "body");
        if (body != null) {
            JSONObject jsep = body.getJSONObject("jsep");
            if (jsep != null) {
                sdp = jsep.getString("sdp");
                type = jsep.getString("type");
            }
        }

        if (!TextUtils.isEmpty(messageType)) {
            switch (messageType) {
                // A create request is only acknowledged.
                case "create":
                    break;
                case "answer":
                    if (!TextUtils.isEmpty(sdp) && mAMRTCMediaSignalingConnectionCallback != null) {
                        //execute WebRTC's setRemoteDescription
                        SessionDescription remoteSdp = new SessionDescription(SessionDescription.Type.fromCanonicalForm(type), sdp);
                        mAMRTCMediaSignalingConnectionCallback.answerSignaling(remoteSdp);
                    }
                    break;
                // An incoming invite hands its SDP on unchanged; unlike the response path, no
                // answer flag is checked.
                case "invite":
                    if (!TextUtils.isEmpty(sdp)) {
                        if (null != mAMRTCMediaSignalingConnectionCallback) {
                            mAMRTCMediaSignalingConnectionCallback.getRemoteSdp(sdp, type, msg);
                        }
                    }
                    break;
                case "hangup":
                    if (null != mAMRTCMediaSignalingConnectionCallback) {
                        mAMRTCMediaSignalingConnectionCallback.hangupSignaling(body, true);
                    }
                    break;
                case "info":
                    handleRequestInfoMessage(msg);
                    break;
                default:
                    break;
            }
        }

        // The echoed body is the received object, which generateMessage extends with sid and, on
        // the meeting channel, the extra fields.
        sendResponseWithType(messageType, requestId, body);
    }

    /**
     * The info subtype is body.type; a missing body gives an empty type, which falls to default.
     * Stream changes share one callback, with true for newStream and false for removeStream.
     */
    private void handleRequestInfoMessage(JSONObject msg) {
        AMRTCLogger.info(TAG, "handle request info message ");
        JSONObject body = msg.getJSONObject("body");
        String type = "";
        if (body != null) {
            type = body.getString("type");
        }

        switch (type) {
            case "ring":
                if (mAMRTCMediaSignalingConnectionCallback != null) {
                    mAMRTCMediaSignalingConnectionCallback.ringSignaling(body);
                }
                break;

            case "newStream":
                if (mAMRTCMediaSignalingConnectionCallback != null) {
                    mAMRTCMediaSignalingConnectionCallback.getStreamChange(body, true);
                }
                break;

            case "removeStream":
                if (mAMRTCMediaSignalingConnectionCallback != null) {
                    mAMRTCMediaSignalingConnectionCallback.getStreamChange(body, false);
                }
                break;

            case "netGrade":
                if (mAMRTCMediaSignalingConnectionCallback != null) {
                    mAMRTCMediaSignalingConnectionCallback.onNetGrade(body);
                }
                break;

            // networkStatus is acknowledged by the caller but not passed on.
            case "networkStatus":
                break;

            case "netWeak":
                if (mAMRTCMediaSignalingConnectionCallback != null) {
                    mAMRTCMediaSignalingConnectionCallback.onNetWeak(body);
                }
                break;

            case "closeVideo":
                if (mAMRTCMediaSignalingConnectionCallback != null) {
                    mAMRTCMediaSignalingConnectionCallback.onCloseVideo(body);
                }
                break;

            case "openVideo":
                if (mAMRTCMediaSignalingConnectionCallback != null) {
                    mAMRTCMediaSignalingConnectionCallback.onOpenVideo(body);
                }
                break;
            // ignored here
            case "candidate":
            case "iceReady":
            case "dtmf":
            default:
                break;
        }
    }

    /**
     * Replaces any running scan; it runs every second from the first registration until
     * disconnect.
     */
    private void startCheckRequestTimer() {
        stopCheckRequestTimer();
        mCheckRequestTimer = mScheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                checkRequest();
            }
            // 单位毫秒
        },0,CHECK_REQUEST_INTERVAL, TimeUnit.MILLISECONDS);
    }

    private void stopCheckRequestTimer() {
        if (mCheckRequestTimer != null && !mCheckRequestTimer.isCancelled()) {
            mCheckRequestTimer.cancel(true);
            mCheckRequestTimer = null;
        }
    }

    /**
     * Collects timed-out entries first, then removes and resends each. A request cached at t=0 is
     * skipped at 4999 ms and resent at the first scan at or after 5000 ms, then re-cached with the
     * new time, so it repeats about every 5 to 6 seconds until its response arrives.
     */
    private void checkRequest() {
        long now = System.currentTimeMillis();
        List<AMRTCMediaSignalingMsg> timeout = new ArrayList<>();

        for (String requestId : mMsgCache.keySet()) {
            AMRTCMediaSignalingMsg msg = mMsgCache.get(requestId);
            // A response can remove the entry between keySet and get, which yields null here.
            if (msg == null) {
                AMRTCLogger.warn(TAG, " check request and found empty signal msg");
                continue;
            }
            long diff = now - msg.sendTime;
            if (diff < SIGNAL_REQUEST_TIMEOUT) {
                continue;
            }
            timeout.add(msg);
        }

        for (AMRTCMediaSignalingMsg m : timeout) {
            removeSendMessageFromCacheWithId(m.requestId);
            // Resent with the same requestId and unchanged envelope; if the transport is not
            // Registered now, nothing is sent and the request stays out of the cache.
            sendMsgInternal(m.requestId, m.msg, "resend", true);
        }
    }

    /**
     * Calls the check directly and then schedules it with delay 0, so the not-open report fires
     * twice at once before the 5-second period starts.
     */
    private void startTransportCheckTimer(){
        stopTransportCheckTimer();
        transportStateCheck();
        mCheckTransportStateTimer = mScheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                transportStateCheck();
            }
            // 单位毫秒
        },0,CHECK_TRANSPORT_REQUEST_INTERVAL, TimeUnit.MILLISECONDS);
    }

    private void stopTransportCheckTimer(){
        if(null != mCheckTransportStateTimer){
            mCheckTransportStateTimer.cancel(true);
            mCheckTransportStateTimer = null;
        }
    }

    /**
     * Only reports false to the callback; it does not read the transport state.
     */
    private void transportStateCheck(){
        if(null != mAMRTCMediaSignalingConnectionCallback){
            mAMRTCMediaSignalingConnectionCallback.onGetSignalChannelOpenState(false);
        }
    }
}
