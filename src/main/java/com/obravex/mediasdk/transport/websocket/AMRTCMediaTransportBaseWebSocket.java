/*
 * Keeps one OkHttp WebSocket open to a signaling server, registers on it, routes incoming JSON by
 * its "topic" field, and reconnects after failures. connect() opens the socket with this object as
 * listener, and onOpen sends the registration. onMessage hands "ws_meeting" (and, on the CM
 * meeting channel, "wsmessage") to the subclass's handleWsMeetingMsg, "media" to the media
 * callback, and topic-less messages to the app callback. onFailure, and onClosed with codes
 * 1–3999, lead to handleWebSocketDisconnect, which calls connect() again, while a 20-second timer
 * reports failure if no open arrives. Once disconnect() has run, nothing reconnects.
 */
package com.obravex.mediasdk.transport.websocket;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obravex.mediasdk.log.AMRTCLogger;
import com.obravex.mediasdk.transport.AMRTCMediaTransport;
import com.obravex.mediasdk.transport.AMRTCMediaTransportAppCallback;
import com.obravex.mediasdk.transport.AMRTCMediaTransportMediaCallback;
import com.obravex.mediasdk.transport.AMRTCMediaTransportState;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public abstract class AMRTCMediaTransportBaseWebSocket extends WebSocketListener implements AMRTCMediaTransport {
    private static final String TAG = "AMRTCMediaTransportBaseWebSocket";

    /**
     * Pending 20-second reconnect-failure check, or null; onOpen cancels it so a successful reopen
     * suppresses the failure report.
     */
    private volatile Future mReconnectFuture;
    private AMRTCMediaTransportState mTransportState = AMRTCMediaTransportState.kAMRTCMediaTransportStateNew;
    protected final OkHttpClient mClient;
    private final ScheduledExecutorService mExecutor;
    protected final boolean mIsCmMeetingChannel;
    private WebSocket mWebSocket;
    protected String mBizType;
    /**
     * Set only by disconnect(); once true, connect() returns at once and disconnect handling stops
     * retrying, so this instance cannot be reopened.
     */
    private boolean mIsClosed = false;
    /**
     * Disconnect cycles since the last successful open; the failure timer starts only at 0, so a
     * run of failed attempts shares one 20-second deadline.
     */
    private int mReconnectCount = 0;
    private String mUrl;
    protected JSONObject mParam;
    protected JSONObject mRegInfo;
    /**
     * When true, registration uses the subclass-built message and Registered is set only once the
     * server replies; reconnects are also delayed one second and watched by the failure timer.
     */
    private boolean mShouldRegisterBack;
    protected AMRTCMediaTransportMediaCallback mMediaCallback;
    private AMRTCMediaTransportAppCallback mAppCallback;
    private boolean mCreateByApp;


    /**
     * param must be non-null and supplies "signalingServer", "shouldRegisterBack" and "regInfo". A
     * new client is built with only the given client's DNS reused; it pings every 5 seconds, and
     * OkHttp's own retry is off because this class reconnects itself. The single-thread executor
     * runs delayed reconnects and the failure check one at a time.
     */
    public AMRTCMediaTransportBaseWebSocket(JSONObject param, String bizType, boolean isCmMeetingChannel, OkHttpClient client) {
        mParam = param;
        mBizType = bizType;
        mUrl = mParam.getString("signalingServer");
        mShouldRegisterBack = mParam.getBooleanValue("shouldRegisterBack");
        mRegInfo = mParam.getJSONObject("regInfo");
        OkHttpClient.Builder builder = new OkHttpClient.Builder().
                retryOnConnectionFailure(false).pingInterval(5, TimeUnit.SECONDS);
        if (client != null) {
            builder.dns(client.dns());
        }

        mClient = builder.build();
        mExecutor = Executors.newSingleThreadScheduledExecutor();
        mIsCmMeetingChannel = isCmMeetingChannel;
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        super.onOpen(webSocket, response);
        setState(AMRTCMediaTransportState.kAMRTCMediaTransportStateOpen);
        // Reset so the next disconnect starts a fresh failure timer.
        mReconnectCount = 0;
        stopReconnectTimer();
        AMRTCLogger.info(TAG, "webSocket open");
        // Without regInfo the socket stays Open and never Registered, so sendMsg drops every
        // message.
        if (mRegInfo != null) {
            sendRegisterInfo();
        } else {
            AMRTCLogger.error(TAG, "register info  is null");
        }
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        super.onMessage(webSocket, text);
        AMRTCLogger.info(TAG, "on message " + text);
        // The whole frame must be a JSON object; its "topic" picks the handler below.
        JSONObject message = JSON.parseObject(text);
        String topic = message.getString("topic");
        if (TextUtils.isEmpty(topic)) {
            AMRTCLogger.warn(TAG, "on message and topic is empty");
            if (mAppCallback != null) {
                mAppCallback.OnReceiveAppMessage(message);
            }
            return;
        }
        switch (topic) {
            case "ws_meeting":
                handleWsMeetingMsg(message);
                break;
            // On the CM meeting channel the subclasses register with topic "wsmessage", so its
            // replies arrive under that topic.
            case "wsmessage":
                if (mIsCmMeetingChannel) {
                    handleWsMeetingMsg(message);
                }
                break;
            case "media":
                if (mMediaCallback != null) {
                    mMediaCallback.onReceiveMediaMessage(message);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        super.onClosing(webSocket, code, reason);
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        super.onClosed(webSocket, code, reason);
        AMRTCLogger.error(TAG, "webSocket onClosed" + code);
        // Codes from 4000 up, including the 4999 that disconnect() sends, end the connection
        // without a reconnect.
        if (code > 0 && code < 4000) {
            handleWebSocketDisconnect();
        }
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        super.onFailure(webSocket, t, response);
        AMRTCLogger.error(TAG, "webSocket onFailure", t);
        handleWebSocketDisconnect();
    }

    /**
     * Synchronized with disconnect() so a close by the client cannot interleave with scheduling a
     * reconnect.
     */
    private synchronized void handleWebSocketDisconnect() {
        if (mIsClosed) {
            AMRTCLogger.info(TAG, "closed by client ");
            return;
        }

        setState(AMRTCMediaTransportState.kAMRTCMediaTransportStateClose);
        AMRTCLogger.info(TAG, "set close state and reconnect ");
        // Example in register-back mode: failures at 0 s, about 1 s and about 2 s start only one
        // timer, at 0 s; it fires at 20 s unless onOpen cancels it.
        if (mReconnectCount == 0 && mShouldRegisterBack) {
            startReconnectTimer();
        }
        // Drop the old socket and pooled connections so the next attempt opens a fresh connection.
        mWebSocket.cancel();
        mClient.connectionPool().evictAll();
        mReconnectCount++;
        //重连逻辑
        if (mShouldRegisterBack) {
            AMRTCLogger.info(TAG, " trying to reconnect for shouldRegisterBack");
            // In register-back mode retry after one second on the executor; otherwise reconnect
            // immediately on the calling thread.
            mExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    connect();
                }
            }, 1, TimeUnit.SECONDS);
        } else {
            connect();
        }
    }

    private void startReconnectTimer() {
        stopReconnectTimer();
        mReconnectFuture = mExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                checkReconnect();
            }
        }, 20, TimeUnit.SECONDS);
    }

    /**
     * Only reports the failure to both callbacks; reconnect attempts already scheduled still go
     * ahead.
     */
    private void checkReconnect() {
        if (mMediaCallback != null) {
            mMediaCallback.onReconnectedFailed();
        }
        if (mAppCallback != null) {
            mAppCallback.onReconnectedFailed();
        }
    }

    private void stopReconnectTimer() {
        if (mReconnectFuture != null && !mReconnectFuture.isCancelled()) {
            mReconnectFuture.cancel(true);
            mReconnectFuture = null;
        }
    }

    @Override
    public void connect() {
        AMRTCLogger.debug(TAG, "connecting websocket" + mParam);
        if (mIsClosed) {
            return;
        }
        // mUrl must be an http or https URL; HttpUrl.parse returns null for anything else.
        HttpUrl httpUrl = HttpUrl.parse(mUrl);
        HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
        HttpUrl url = urlBuilder.build();
        Request request = new Request.Builder().url(url).build();
        // Asynchronous: the outcome arrives later through onOpen or onFailure on OkHttp's thread.
        mWebSocket = mClient.newWebSocket(request, this);
    }

    @Override
    public AMRTCMediaTransportState getCurrentTransportState() {
        return mTransportState;
    }

    @Override
    public void sendMsg(String msg, String topic) {
        // Messages sent before registration completes are dropped with a warning, not queued.
        if (mTransportState != AMRTCMediaTransportState.kAMRTCMediaTransportStateRegistered) {
            AMRTCLogger.warn(TAG, " send msg failed , transport not register ");
            return;
        }
        AMRTCLogger.info(TAG, "send msg content " + msg);
        if (mWebSocket != null) {
            // send only enqueues the frame; true means it was queued, not delivered.
            boolean isSended = mWebSocket.send(msg);
            AMRTCLogger.info(TAG, "send msg is success " + isSended);
        } else {
            AMRTCLogger.warn(TAG, "send msg failed, webSocket is null ");
        }
    }

    @Override
    public synchronized void disconnect() {
        if (!mIsClosed) {
            mIsClosed = true;
            mExecutor.shutdownNow();
        }
        if (mWebSocket != null) {
            mIsClosed = true;
            mWebSocket.close(4999, "close by client");
            mWebSocket = null;
            mMediaCallback = null;
            mAppCallback = null;
        }
    }

    @Override
    public void setMediaTransportAppCallback(AMRTCMediaTransportAppCallback mediaTransportAppCallback) {
        this.mAppCallback = mediaTransportAppCallback;
    }

    @Override
    public void setMediaTransportMediaCallback(AMRTCMediaTransportMediaCallback callback) {
        this.mMediaCallback = callback;
    }

    @Override
    public boolean isCreateByApp() {
        return mCreateByApp;
    }

    @Override
    public void setCreateByApp(boolean createByApp) {
        this.mCreateByApp = createByApp;
    }

    /**
     * Called from onOpen and from subclass retries, and does nothing once Registered. In
     * register-back mode it sends the subclass message and waits for the reply; otherwise it sends
     * regInfo unchanged and marks the transport Registered immediately.
     */
    protected void sendRegisterInfo() {
        if (mTransportState == AMRTCMediaTransportState.kAMRTCMediaTransportStateRegistered) {
            return;
        }
        JSONObject registerMessage = mShouldRegisterBack ?
                generateRegisterMessage() : mRegInfo;
        AMRTCLogger.info(TAG, "send register info " + registerMessage);
        mWebSocket.send(registerMessage.toJSONString());
        if (!mShouldRegisterBack) {
            AMRTCLogger.info(TAG, " websocket did register");
            setState(AMRTCMediaTransportState.kAMRTCMediaTransportStateRegistered);
        }
    }

    /**
     * Notifies only on an actual change, app callback first, then media callback.
     */
    protected void setState(AMRTCMediaTransportState transportState) {
        if (transportState == mTransportState) {
            return;
        }
        this.mTransportState = transportState;
        if (mAppCallback != null) {
            mAppCallback.onConnectState(this.mTransportState);
        }
        if (mMediaCallback != null) {
            mMediaCallback.onConnectState(this.mTransportState);
        }
    }

    /**
     * 生成注册信令
     */
    abstract JSONObject generateRegisterMessage();

    /**
     * Receives server replies on the meeting topic, which in register-back mode decide whether
     * registration succeeded.
     */
    abstract void handleWsMeetingMsg(JSONObject message);


}
