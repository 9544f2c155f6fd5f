/*
 * Drives one WebRTC peer connection for a media session: it owns the signaling connection, the
 * transport, the media factory and the audio manager, and reacts to signaling callbacks as well as
 * PeerConnection and DataChannel observer events. Publishing, subscribing, unpublishing and nearly
 * every observer event become tasks on one single-thread executor, so peer connection work runs in
 * submission order. Actions that need a STABLE signaling state are parked in a queue and replayed
 * one per STABLE transition, and offers created while unstable are parked the same way. Local SDP
 * is rewritten for Opus parameters, a stream tag and simulcast before it is set and sent as an
 * invite, modify, answer, subscribe or unsubscribe message. Once startGetStats is called, a second
 * scheduled executor samples stats each second and emits grouped summaries every tenth delivered
 * sample.
 */
package com.obravex.mediasdk.connection;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obravex.mediasdk.log.AMRTCLogger;
import com.obravex.mediasdk.render.AMRTCRenderView;
import com.obravex.mediasdk.rtc.AMRTCMediaFactory;
import com.obravex.mediasdk.signal.AMRTCMediaSignalingConnection;
import com.obravex.mediasdk.signal.AMRTCMediaSignalingConnectionCallback;
import com.obravex.mediasdk.stream.AMRTCMediaStream;
import com.obravex.mediasdk.stream.AMRTCMediaStreamOptions;
import com.obravex.mediasdk.stream.audio.AMRTCAudioManager;
import com.obravex.mediasdk.transport.AMRTCMediaTransport;
import com.obravex.mediasdk.transport.websocket.AMRTCMediaTransportInnerWebSocket;
import com.obravex.mediasdk.transport.websocket.AMRTCMediaTransportWebSocket;
import com.obravex.mediasdk.util.ALSdpUtils;
import com.obravex.mediasdk.util.OpusParam;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpParameters;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.VideoTrack;

/**
 * 媒体连接
 */
public class AMRTCMediaConnection
        implements AMRTCMediaSignalingConnectionCallback,
        PeerConnection.Observer, DataChannel.Observer,
        AMRTCMediaFactory.OnFactoryInitListener {

    private static final String TAG = "AMRTCMediaConnection";

    //默认使用的传输模块类型名称
    private static final String DEFAULT_TRANSPORT_BIZ_TYPE = "SaturnMediaWs";

    /**
     * Receives connection, stream, data and error events; every use checks it for null because
     * disconnect sets it to null while queued tasks and observer callbacks can still run.
     */
    private AMRTCMediaConnectionEventCallback mAMRTCMediaConnectionEventCallback;
    /**
     * Created in the constructor, then released and nulled by the release task in
     * destroyConnection; most public helpers return a default or do nothing once it is null.
     */
    private AMRTCMediaFactory mMediaFactory;
    /**
     * Created lazily by publishStream, connectSignaling or onInitSuccess, whichever needs it
     * first; disposed and nulled inside the release task.
     */
    private PeerConnection mPeerConnection;
    /**
     * Exists only when the config's data channel flag is set; sendData refuses to send unless it
     * is OPEN.
     */
    private DataChannel mDataChannel;
    /**
     * Created only when the config enables audio, so every audio-device method here treats null as
     * audio being off.
     */
    private AMRTCAudioManager mAudioManager;
    /**
     * Either passed in by the caller or built in the constructor; its createByApp mark decides
     * whether destroyTransport disconnects it.
     */
    private AMRTCMediaTransport mAMRTCMediaTransport;

    //SDK 原始参数
    private JSONObject mParam;

    //是否打开近距离传感器
    private boolean mOpenProximity;

    //音频通话时是否打开免提
    private boolean isOpenSpeakerLouder;

    //本地流
    private AMRTCMediaStream mLocalStream;

    //远端流
    private List<AMRTCMediaStream> mRemoteStreams = new CopyOnWriteArrayList<>();

    /**
     * Optional; onAddStream asks it whether a newly arrived remote stream should start with video
     * disabled.
     */
    private AMRTCMediaStreamController mMediaStreamController;

    /**
     * Built in createPeerConnection and reused by onRenegotiationNeeded for every later offer;
     * emptied and nulled by disconnect.
     */
    private MediaConstraints mMediaConstraints;

    /**
     * Runs the one-second stats sampler scheduled by startGetStats; destroyConnection shuts it
     * down with shutdownNow before anything else.
     */
    private ScheduledExecutorService mStatsExecutor;

    /**
     * Single worker that serializes all peer connection work; submitTask drops new tasks once it
     * is shut down or nulled.
     */
    private ExecutorService mExecutorService;

    /**
     * Publish, unpublish, subscribe and unsubscribe requests that arrived while signaling was not
     * STABLE, tagged by a string action name and replayed oldest first by onSignalingChange.
     */
    private ConcurrentLinkedQueue<AMRTCMediaStreamAction> mCacheMediaStreamActions = new ConcurrentLinkedQueue<>();

    //信令状态未稳定时创建的本地 sdp 先缓存，等信令状态变为 stable 后再设置
    private ConcurrentLinkedQueue<SessionDescription> mCacheLocalSessionDescription = new ConcurrentLinkedQueue<>();

    /**
     * Copied from config; when true, createPeerConnection opens an ordered data channel and both
     * constraint sets gain the optional RtpDataChannels entry.
     */
    private boolean mDataChannelFlag;

    //是否使用大小流
    private boolean mUseSimulcast;

    //回声消除 Dump路径
    private String mAecFilePath;

    //回声消除 Dump文件大小
    private int mAecDumpLimitSize = -1;

    /**
     * Comma-separated list of the distinct ICE candidate types seen so far, built up in
     * onIceCandidate.
     */
    private String mIceCandidateStage;

    /**
     * Last rewritten local description; assigned before setLocalDescription is called, then reused
     * by subscribe, unsubscribe and send-side SSRC matching in stats.
     */
    private SessionDescription mLocalSdp;
    /**
     * Assigned only after setRemoteDescription succeeds; feeds the aafec negotiation in
     * regularSdpString and received-SSRC matching in stats.
     */
    private SessionDescription mRemoteSdp;

    //是否已经协商媒体成功
    private boolean mMediaNegotiationSuccess = false;

    /**
     * Picks the message type after a local description is applied: the first successful set sends
     * an invite, every later one a modify. Shared by onRenegotiationNeeded and the parked-offer
     * path in onSignalingChange.
     */
    private boolean mIsFirstCreateSDP = true;

    //是否已经连接
    private boolean isConnected = false;

    //PeerConnection 是否释放
    private volatile boolean mIsClosePeerConnection;

    //Factory 是否初始化成功
    private volatile boolean mIsFactoryInit = false;

    //信令连接成功时 Factory 尚未初始化，需要在 Factory 初始化成功后创建 PeerConnection
    private volatile boolean isNeedCreatePeerConnection = false;
    //是否传输音频.
    private boolean isReceiveAudio = true;
    //麦克风开关。
    private boolean isOpenMic = true;
    /**
     * Nulled in disconnect; every send checks it first, so callbacks arriving after disconnect
     * send nothing.
     */
    private AMRTCMediaSignalingConnection mSignalingConnection;

    // AMRTCMediaConnection 只释放自己创建的 AMRTCMediaTransport，外部传入的 transport 需要调用方手动释放
    public AMRTCMediaConnection(AMRTCMediaConnectionEventCallback amrtcMediaConnectionEventCallback,
                                JSONObject param,
                                AMRTCMediaConnectionConfig config,
                                AMRTCMediaTransport transport) {
        // Delegates with no stream controller, so onAddStream always takes the enable-video branch
        // for remote streams created through this constructor.
        this(amrtcMediaConnectionEventCallback, param, config, transport, null);
    }

    public AMRTCMediaConnection(AMRTCMediaConnectionEventCallback amrtcMediaConnectionEventCallback, JSONObject param, AMRTCMediaConnectionConfig config,
                                AMRTCMediaTransport ts, AMRTCMediaStreamController mediaStreamController) {
        this.mAMRTCMediaConnectionEventCallback = amrtcMediaConnectionEventCallback;
        this.mDataChannelFlag = config.isDataChannelFlag();
        this.mUseSimulcast = config.isUseSimulcast();
        this.mParam = param;
        this.mAMRTCMediaTransport = ts;
        this.mOpenProximity = config.isEnableAudioProximity();
        this.isOpenSpeakerLouder = config.isUseSpeakerLouder();
        this.mSubscribeIds = config.getSubscribeIds();
        this.isEnableSubscribeLimit = config.isEnableSubscribeLimit();
        this.mMediaStreamController = mediaStreamController;
        // Any mode other than Server makes the signaling connection act as a client.
        boolean isClient = config.getMediaConnectionMode() != AMRTCMediaConnectionMode.AMRTCMediaConnectionModeServer;
        // Ownership rule: a transport built here is marked as not created by the app so
        // destroyTransport disconnects it, while a caller-supplied one is marked app-created and
        // left running. The outside flag chooses between the two WebSocket transport classes, both
        // configured from rtcWsRegInfo in param.
        if (ts == null) {
            this.mAMRTCMediaTransport = config.isOutSide() ? new AMRTCMediaTransportWebSocket(param.getJSONObject("rtcWsRegInfo"), DEFAULT_TRANSPORT_BIZ_TYPE, config.isCmMeetingChannel(), config.getOkHttpClient()) :
                    new AMRTCMediaTransportInnerWebSocket(param.getJSONObject("rtcWsRegInfo"), DEFAULT_TRANSPORT_BIZ_TYPE, config.isCmMeetingChannel(), config.getOkHttpClient());
            this.mAMRTCMediaTransport.setCreateByApp(false);
        } else {
            this.mAMRTCMediaTransport = ts;
            this.mAMRTCMediaTransport.setCreateByApp(true);
        }
        this.isReceiveAudio = config.isAudioEnable();
        this.isOpenMic = config.isOpenMic();

        mMediaFactory = new AMRTCMediaFactory();
        this.convertProjectorSdp = config.convertProjectorSdp();
        // Factory init reports back through onInitSuccess, which can arrive before or after the
        // signaling connection succeeds; connectSignaling and onInitSuccess together cover both
        // orders.
        mMediaFactory.init(config, this);
        // Signaling reads bizInfo and bizHeader from the same param object and reports back to
        // this instance through the signaling callback interface.
        mSignalingConnection = new AMRTCMediaSignalingConnection(this.mAMRTCMediaTransport, this, isClient, param.getJSONObject("bizInfo"),
                param.getJSONObject("bizHeader"), config.getClientType(), config.isCmMeetingChannel());
        // Two executors: one serial worker for peer connection tasks and one scheduled thread
        // reserved for stats sampling.
        mExecutorService = Executors.newSingleThreadExecutor();
        mStatsExecutor = Executors.newScheduledThreadPool(1);
        if (config.isAudioEnable()) {
            mAudioManager = AMRTCAudioManager.create(config.getContext());
        }
    }

    /**
     * Idempotent start: isConnected is set before signaling opens, so a second call returns at
     * once. Signaling success later arrives in connectSignaling; the audio manager is started here
     * with the proximity flag and defaulted to the loudspeaker or the earpiece according to
     * config.
     */
    public void connect() {
        if (isConnected) {
            AMRTCLogger.debug(TAG, "media connection already connected ");
            return;
        }
        this.isConnected = true;
        mSignalingConnection.connect();
        if (mAudioManager != null) {
            mAudioManager.start(mOpenProximity, null);
            if (isOpenSpeakerLouder) {
                mAudioManager.setDefaultAudioDevice(AMRTCAudioManager.AudioDevice.SPEAKER_PHONE);
            } else {
                mAudioManager.setDefaultAudioDevice(AMRTCAudioManager.AudioDevice.EARPIECE);
            }
        }
    }

    public AMRTCAudioManager getAudioManager() {
        return mAudioManager;
    }

    /**
     * False when the config disabled audio, since no audio manager exists in that case.
     */
    public boolean isSpeakerEnabled() {
        return mAudioManager != null
                && mAudioManager.getSelectedAudioDevice() == AMRTCAudioManager.AudioDevice.SPEAKER_PHONE;
    }

    //是否已经调用 connect
    public boolean isConnected() {
        return this.isConnected;
    }

    //进行推流
    public void publishStream(final AMRTCMediaStream localStream) {
        // A peer connection is created synchronously on the caller's thread if none exists yet, so
        // a stream can be published before connectSignaling or onInitSuccess would create one; ICE
        // servers come from the iceServices array in param.
        if (mPeerConnection == null) {
            createPeerConnection(getIceServersFromParam());
        }

        if (localStream != null) {
            //设置当前媒体流状态为本地媒体流。
            mLocalStream = localStream;
            // mLocalStream is set right away so SDP rewriting sees it. Adding to the peer
            // connection waits for STABLE, and addStream queues one more task, so the add runs
            // behind anything already waiting.
            submitTask(new Runnable() {
                @Override
                public void run() {
                    // The state is read inside the task, after earlier queued work has run; a
                    // non-STABLE state parks a publish action that onSignalingChange replays
                    // through addStream.
                    if (mPeerConnection.signalingState() == PeerConnection.SignalingState.STABLE) {
                        addStream(localStream);
                    } else {
                        // 缓存 添加流，等信令状态变为稳定后再进行添加
                        mCacheMediaStreamActions.offer(new AMRTCMediaStreamAction("publish", localStream));
                    }
                }
            });
        }
    }

    /**
     * 更新当前房间内在线人数
     */
    public void updateOnlineUsers(int onlineUsers) {
        // Passes key 1 to the factory's integer config setter.
        setConfigIntVar(1, onlineUsers);
    }

    /**
     * Each entry of the iceServices array becomes a server from its url, username and credential
     * fields; a missing array yields an empty list, and the peer connection is then created with
     * no ICE servers.
     */
    private List<AMRTCIceServer> getIceServersFromParam() {
        List<AMRTCIceServer> servers = new ArrayList<>();
        JSONArray iceServers = mParam.getJSONArray("iceServices");
        if (iceServers == null) {
            return servers;
        }
        for (int index = 0; index < iceServers.size(); index++) {
            JSONObject iceServer = iceServers.getJSONObject(index);
            servers.add(new AMRTCIceServer(iceServer.getString("url"), iceServer.getString("username"), iceServer.getString("credential")));
        }
        return servers;
    }

    /**
     * False once the factory has been released.
     */
    public boolean isCameraOpen() {
        if (mMediaFactory == null) {
            return false;
        }
        return mMediaFactory.isCameraOpen();
    }

    //添加本地 MediaStream
    private void addStream(final AMRTCMediaStream localStream) {
        if (localStream.getMediaStream().audioTracks.size() > 1 ||
                localStream.getMediaStream().videoTracks.size() > 1) {
            //仅检查轨道数量，不做处理
        }
        submitTask(new Runnable() {
            @Override
            public void run() {
                AMRTCLogger.info(TAG, "add stream " + localStream.getStreamId());
                MediaStream mediaStream = localStream.getMediaStream();
                mPeerConnection.addStream(mediaStream);
                // Screen-share and audio-only streams return before the sender lookup, so
                // mCameraRtpSender only ever refers to a camera track. restartCameraInput and
                // changeLocalVideo rely on that.
                if (localStream.isHasScreen() || mediaStream.videoTracks.size() == 0) {
                    //屏幕共享
                    return;
                }

                //记录摄像头流对应的 RtpSender
                List<RtpSender> rtpSenders = mPeerConnection.getSenders();
                // The first video track is taken as the camera track; the early return above has
                // already ruled out a stream with no video tracks.
                VideoTrack cameraTrack = null;
                List<VideoTrack> videoTracks = mediaStream.videoTracks;
                if (videoTracks.size() > 0) {
                    cameraTrack = videoTracks.get(0);
                }
                AMRTCLogger.info(TAG, "videoTrack id is " + cameraTrack.id() + " kind is " + cameraTrack.kind());
                // Senders are matched on both track id and kind, and the first match becomes
                // mCameraRtpSender, which restartCameraInput, removeStream and changeLocalVideo
                // depend on.
                for (RtpSender sender : rtpSenders) {
                    AMRTCLogger.info(TAG, "rtpSender trackId  " + sender.track().id() + " kind is " + sender.track().kind());
                    if (TextUtils.equals(sender.track().id(), cameraTrack.id()) && TextUtils.equals(sender.track().kind(), cameraTrack.kind())) {
                        AMRTCLogger.debug(TAG, "find camera rtp sender ");
                        mCameraRtpSender = sender;
                        break;
                    }
                }
            }
        });
    }

    /**
     * Logged at warn level in both branches; nothing else happens when the factory is gone.
     */
    public void openBeautifier(boolean status) {
        if (mMediaFactory != null) {
            AMRTCLogger.warn(TAG, "open beautifier, status:" + status);
            mMediaFactory.openBeautifier(status);
        } else {
            AMRTCLogger.warn(TAG, "open beautifier failed, media factory is null");
        }
    }
    public boolean isBeautifierOpened() {
        if (mMediaFactory == null) {
            return false;
        } else {
            return mMediaFactory.isBeautifierOpened();
        }
    }

    /**
     * Swaps the camera track in place on mCameraRtpSender inside a queued task. Nothing happens
     * when no camera sender was recorded, which is the case for screen share, audio-only
     * publishing or a stream that was never added.
     */
    public void restartCameraInput(final AMRTCMediaStreamOptions mediaStreamOptions) {
        submitTask(new Runnable() {
            @Override
            public void run() {
                if (mCameraRtpSender == null) {
                    AMRTCLogger.debug(TAG, "switch Input failed mCameraRtpSender is null");
                    return;
                }
                // Every sink of the local stream is paused first, then attached to the new track
                // below with frame-rate reduction turned off; the local stream must still be set
                // when the task runs.
                List<AMRTCRenderView> allVideoRender = mLocalStream.getVideoSink();
                for (AMRTCRenderView renderView : allVideoRender) {
                    renderView.pauseVideo();
                }
                if (mMediaFactory != null) {
                    VideoTrack track = mMediaFactory.createVideoTrackWithTrackId(mLocalStream.getStreamId(), mediaStreamOptions.isUseBackCamera(), mediaStreamOptions.getvWidth(),
                            mediaStreamOptions.getvHeight(), mediaStreamOptions.isUseBeaty(), mediaStreamOptions.getvFps(), mLocalStream);

                    for (AMRTCRenderView renderView : allVideoRender) {
                        track.addSink(renderView);
                        //关闭降帧
                        renderView.disableFpsReduction();
                    }
                    // The true argument hands ownership of the new track to the sender, as
                    // RtpSender.setTrack defines in the WebRTC Android API.
                    mCameraRtpSender.setTrack(track, true);
                }
            }
        });


    }

    public AMRTCMediaFactory getMediaFactory() {
        return mMediaFactory;
    }

    /**
     * Runs queued. After removing the stream it forgets mCameraRtpSender only when that sender's
     * track equals the stream's first video track, so removing an audio-only stream leaves the
     * camera sender in place.
     */
    private void removeStream(final AMRTCMediaStream localStream) {
        submitTask(new Runnable() {
            @Override
            public void run() {
                MediaStream mediaStream = localStream.getMediaStream();
                mPeerConnection.removeStream(mediaStream);
                List<VideoTrack> videoTracks = mediaStream.videoTracks;
                VideoTrack videoTrack = null;
                if (videoTracks.size() > 0) {
                    videoTrack = videoTracks.get(0);
                }
                if (mCameraRtpSender != null && mCameraRtpSender.track().equals(videoTrack)) {
                    mCameraRtpSender = null;
                }
            }
        });
    }

    //取消推流
    public void unPublishStream(final AMRTCMediaStream localStream) {
        // Null input does nothing. mLocalStream is cleared at once on the caller's thread, so
        // later SDP rewrites and stats lookups stop seeing the stream even when the removal itself
        // gets parked.
        if (localStream != null) {
            mLocalStream = null;
            submitTask(new Runnable() {
                @Override
                public void run() {
                    if (mPeerConnection.signalingState() == PeerConnection.SignalingState.STABLE) {
                        removeStream(localStream);
                    } else {
                        //未就绪，添加到 cache 中，等信令就绪之后执行
                        mCacheMediaStreamActions.offer(new AMRTCMediaStreamAction("unPublish", localStream));
                    }
                }
            });
            // Capture is stopped in a separate task queued after the removal task and runs even
            // when the removal is parked; a stream with video stops camera capture, and only a
            // stream without video but with screen stops screen capture.
            if (localStream.isHasVideo()) {
                //释放摄像头资源
                submitTask(new Runnable() {
                    @Override
                    public void run() {
                        if (mMediaFactory != null) {
                            mMediaFactory.stopCameraCapture();
                        }
                    }
                });
            } else if (localStream.isHasScreen()) {
                //关闭屏幕共享
                submitTask(new Runnable() {
                    @Override
                    public void run() {
                        if (mMediaFactory != null) {
                            mMediaFactory.stopScreenCapture();
                        }
                    }
                });
            }
        }
    }

    //订阅 stream（subscribe）
    public void subscribeStream(final AMRTCMediaStream remoteStream) {
        // A remote stream that already holds a MediaStream is reported as subscribed at once, with
        // no signaling. Otherwise the current local SDP is applied again and, once applied, sent
        // in a subscribe message naming this single stream id; onAddStream later attaches the
        // media. The log line reads mLocalSdp, so a local description must already exist.
        if (remoteStream.getMediaStream() != null) {
            mAMRTCMediaConnectionEventCallback.onStreamEvent(AMRTCMediaStreamEvent.AMRTCMediaConnectionEventRemoteStreamSubscribed, remoteStream);
        } else {
            //订阅时重新设置当前的 local description
            AMRTCLogger.info(TAG, "subscribe stream and set local sdp" + mLocalSdp.description);
            submitTask(new Runnable() {
                @Override
                public void run() {
                    // When not STABLE a subscribe action is parked; its replay calls this method
                    // again, which re-checks both the MediaStream and the signaling state.
                    if (mPeerConnection.signalingState() == PeerConnection.SignalingState.STABLE) {
                        AMRTCLogger.info(TAG, "subscribe stream signal state is stable");
                        mPeerConnection.setLocalDescription(new SdpObserver() {
                            @Override
                            public void onCreateSuccess(SessionDescription sessionDescription) {
                            }

                            @Override
                            public void onSetSuccess() {
                                AMRTCLogger.info(TAG, "subscribe stream success");
                                if (mSignalingConnection != null) {
                                    List<String> ids = new ArrayList<>(1);
                                    ids.add(remoteStream.getStreamId());
                                    mSignalingConnection.sendSubscribeMessageWithSDP(mLocalSdp, ids);
                                }
                            }

                            @Override
                            public void onCreateFailure(String error) {

                            }

                            @Override
                            public void onSetFailure(String error) {
                                AMRTCLogger.error(TAG, "set local sdp failed when subscribe stream and " + error);
                                // A failed set is only logged and reported as a signalError event
                                // with code 301; no subscribe message is sent and nothing is
                                // retried.
                                Map<String, String> map = new HashMap<>();
                                map.put("errMsg", "setLocalDescriptionOnFailed");
                                map.put("errCode", "301");
                                map.put("value", "signalError");
                                AMRTCLogger.event(TAG, "signalError", map);
                            }
                        }, mLocalSdp);
                    } else {
                        AMRTCLogger.debug(TAG, "subscribe stream failed and add to cache");
                        //未就绪，添加到 cache 中，等信令就绪之后执行
                        mCacheMediaStreamActions.offer(new AMRTCMediaStreamAction("subscribe", remoteStream));
                    }
                }
            });
        }

    }

    /**
     * 获取当前 session Id
     *
     * @return session Id
     */
    public String getSessionId() {
        // Returns null after destroyTransport has dropped a self-created transport.
        if (mAMRTCMediaTransport == null) {
            return null;
        }
        return mAMRTCMediaTransport.getSessionId();
    }

    //取消订阅（unSubscribe）
    public void unsubscribeStream(final AMRTCMediaStream remoteStream) {
        // Local streams are ignored. For a remote one the current local SDP is re-applied and sent
        // in an unsubscribe message; mRemoteStreams is left unchanged here, only onRemoveStream
        // removes entries.
        if (!remoteStream.isLocal()) {
            submitTask(new Runnable() {
                @Override
                public void run() {
                    if (mPeerConnection.signalingState() == PeerConnection.SignalingState.STABLE) {
                        mPeerConnection.setLocalDescription(new SdpObserver() {
                            @Override
                            public void onCreateSuccess(SessionDescription sessionDescription) {

                            }

                            @Override
                            public void onSetSuccess() {
                                if (mSignalingConnection != null) {
                                    List<String> ids = new ArrayList<>(1);
                                    ids.add(remoteStream.getStreamId());
                                    mSignalingConnection.sendUnSubscribeMessageWithSDP(mLocalSdp, ids);
                                }
                            }

                            @Override
                            public void onCreateFailure(String error) {

                            }

                            @Override
                            public void onSetFailure(String error) {
                                AMRTCLogger.error(TAG, "set local sdp failed when unsubscribe stream and " + error);
                                Map<String, String> map = new HashMap<>();
                                map.put("errMsg", "setLocalDescriptionOnFailed");
                                map.put("errCode", "301");
                                map.put("value", "signalError");
                                AMRTCLogger.event(TAG, "signalError", map);
                            }
                        }, mLocalSdp);
                    } else {
                        // Parked as unSubscribe and replayed by onSignalingChange through this
                        // same method.
                        mCacheMediaStreamActions.offer(new AMRTCMediaStreamAction("unSubscribe", remoteStream));
                    }
                }
            });
        }
    }

    /**
     * Tasks are dropped with only a log line once the release task has set mIsClosePeerConnection
     * or the executor is shut down or nulled; callers get no error and no callback in that case.
     */
    private void submitTask(Runnable task) {
        //所有任务在单线程 executor 中串行执行
        if (mExecutorService != null && !mExecutorService.isShutdown() && !mIsClosePeerConnection) {
            mExecutorService.submit(task);
        } else {
            AMRTCLogger.info(TAG, "mExecutorService is null just return");
        }
    }

    /**
     * Empty text or a missing or non-OPEN channel is rejected before queueing. The text goes out
     * as a non-binary buffer of the string's bytes in the platform default charset.
     */
    public void sendData(final String msg) {
        if (TextUtils.isEmpty(msg) || mDataChannel == null || mDataChannel.state() != DataChannel.State.OPEN) {
            AMRTCLogger.warn(TAG, "send data failed , data channel state is not open  ");
            return;
        }
        submitTask(new Runnable() {
            @Override
            public void run() {
                AMRTCLogger.info(TAG, "send data channel " + msg);
                ByteBuffer buffer = ByteBuffer.wrap(msg.getBytes());
                mDataChannel.send(new DataChannel.Buffer(buffer, false));
            }
        });
    }

    //断开连接
    public void disconnect() {
        // Teardown order: hang up and close signaling, stop audio on the main looper, queue the
        // peer connection release, drop a self-created transport, and finally clear the callback,
        // both SDPs, param, constraints and both parking queues.
        AMRTCLogger.debug(TAG, "disconnect");
        this.isConnected = false;
        if (mSignalingConnection != null) {
            //挂断
            mSignalingConnection.sendHangup();
            //断开
            mSignalingConnection.disconnect();
        }
        // Nulled immediately, so signaling callbacks and queued tasks that check it send nothing
        // afterwards.
        this.mSignalingConnection = null;

        // 解除listener，保证会回调 onStop
        if (mAudioManager != null) {
            mAudioManager.setAudioFocusChangeListener(null);
            // The audio manager is stopped on the main thread, and its field is nulled inside that
            // posted task, so getAudioManager can still return it until the task runs.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (mAudioManager != null) {
                        mAudioManager.stop();
                    }
                    mAudioManager = null;
                }
            });
        }
        // destroyConnection only queues the release and shuts the executor down, so the peer
        // connection and factory can still be alive while the fields below are cleared.
        destroyConnection();
        destroyTransport();
        //断开连接时，在清理其他变量的时候同时置空 AMRTCMediaConnectionEventCallback
        this.mAMRTCMediaConnectionEventCallback = null;
        this.mLocalSdp = null;
        this.mRemoteSdp = null;
        // param is the same object the caller passed to the constructor, not a copy, so clearing
        // it also empties the caller's JSON.
        if (mParam != null) {
            mParam.clear();
        }
        this.mParam = null;
        if (mMediaConstraints != null) {
            mMediaConstraints.mandatory.clear();
            mMediaConstraints.optional.clear();
        }
        this.mMediaConstraints = null;
        this.mMediaStreamController = null;
        mCacheLocalSessionDescription.clear();
        mCacheMediaStreamActions.clear();
    }

    /**
     * A caller-supplied transport stays connected and referenced; only the one built in the
     * constructor is disconnected and nulled. Called from disconnect and from a local hangup, and
     * a second call finds the field null and does nothing.
     */
    private void destroyTransport() {
        if (mAMRTCMediaTransport != null && !mAMRTCMediaTransport.isCreateByApp()) {
            mAMRTCMediaTransport.disconnect();
            this.mAMRTCMediaTransport = null;
        }
    }

    /**
     * Sends a data channel message of type signal whose content holds cmd hd_video and feed_id;
     * when the channel is not open, sendData logs and drops it.
     */
    public void enableHDVideo(String stream) {
        if (TextUtils.isEmpty(stream)) {
            AMRTCLogger.warn(TAG, "enable hd video failed , uuid is empty");
            return;
        }
        JSONObject content = new JSONObject();
        content.put("cmd", "hd_video");
        content.put("feed_id", stream);

        JSONObject data = new JSONObject();
        data.put("type", "signal");
        data.put("content", content);
        sendData(data.toJSONString());
    }

    /**
     * Despite the name, this toggles the first audio track of the local stream, that is outgoing
     * audio: true disables it, false enables it. Unmuting is refused up front when the config
     * turned the microphone off, while muting passes the check. The change itself runs on the
     * executor.
     */
    public void muteSpeaker(final boolean mute) {
        if (!mute && !isOpenMic) {
            AMRTCLogger.info(TAG, " don't open mic but want unmute speaker");
            return;
        }
        submitTask(new Runnable() {
            @Override
            public void run() {
                AMRTCLogger.info(TAG, "mute speaker " + mute);
                if (mLocalStream != null && mLocalStream.isLocal()) {
                    //本地流
                    if (mLocalStream.getMediaStream() != null) {
                        if (mLocalStream.getMediaStream().audioTracks.size() > 0) {
                            AudioTrack track = mLocalStream.getMediaStream().audioTracks.get(0);
                            track.setEnabled(!mute);
                        }
                    }
                }
            }
        });
    }


    /**
     * Delegated to the factory; ignored after it is released.
     */
    public void startPlayAudio(String path) {
        if (mMediaFactory != null) {
            mMediaFactory.startPlayAudio(path);
        }
    }


    public void startAECDump(String filePath) {
        // Uses -1 as the size limit, the same as the field's initial value.
        startAECDump(filePath, -1);
    }

    /**
     * The path and limit are stored as well as applied, so createPeerConnection starts the dump
     * again on a peer connection created afterwards.
     */
    public void startAECDump(String filePath, int maxSizeInBytes) {
        mAecFilePath = filePath;
        mAecDumpLimitSize = maxSizeInBytes;
        if (mMediaFactory != null) {
            mMediaFactory.startAecDump(mAecFilePath, mAecDumpLimitSize);
        }
    }

    /**
     * Clearing the path keeps createPeerConnection and destroyConnection from touching the dump
     * again; the stored limit is kept.
     */
    public void stopAECDump() {
        mAecFilePath = "";
        if (mMediaFactory != null) {
            mMediaFactory.stopAecDump();
        }
    }

    public void setConfigIntVar(int key, int value) {
        if (mMediaFactory != null) {
            mMediaFactory.setConfigIntVar(key, value);
        }
    }

    /**
     * Returns 0 once the factory has been released.
     */
    public int getConfigIntVar(int key) {
        if (mMediaFactory == null) {
            return 0;
        }
        return mMediaFactory.getConfigIntVar(key);
    }

    /**
     * First video track of the local stream, or null when there is no local stream, no MediaStream
     * or no video track; getLocalAudioTrack below follows the same rules for audio.
     */
    private VideoTrack getLocalVideoTrack() {
        if (mLocalStream != null && mLocalStream.isLocal()) {
            if (mLocalStream.getMediaStream() != null) {
                List<VideoTrack> videoTracks = mLocalStream.getMediaStream().videoTracks;
                if (videoTracks.size() > 0) {
                    return videoTracks.get(0);
                }
            }
        }
        return null;
    }

    private AudioTrack getLocalAudioTrack() {
        if (mLocalStream != null && mLocalStream.isLocal()) {
            if (mLocalStream.getMediaStream() != null) {
                List<AudioTrack> audioTracks = mLocalStream.getMediaStream().audioTracks;
                if (audioTracks.size() > 0) {
                    return audioTracks.get(0);
                }
            }
        }
        return null;
    }

    /**
     * Restarts capture and then re-enables the first local video track; both steps are skipped
     * once the factory is released.
     */
    public void startCameraCapture() {
        if (mMediaFactory == null) {
            return;
        }
        mMediaFactory.startCameraCapture();
        setVideoEnable(true);
    }

    /**
     * Counterpart of startCameraCapture: stops capture, then disables the first local video track
     * if one exists.
     */
    public void stopCameraCapture() {
        if (mMediaFactory == null) {
            return;
        }
        mMediaFactory.stopCameraCapture();
        setVideoEnable(false);
    }

    private void setVideoEnable(boolean enable) {
        VideoTrack localVideoTrack = getLocalVideoTrack();
        if (localVideoTrack != null) {
            localVideoTrack.setEnabled(enable);
        }
    }

    /**
     * Logs an AudioEnable event under the conference tag even when no local audio track exists;
     * unlike muteSpeaker it runs on the caller's thread and has no microphone check.
     */
    public void setAudioEnable(boolean enable) {
        HashMap<String, String> props = new HashMap<>();
        props.put("enable", String.valueOf(enable));
        AMRTCLogger.event("conference", "AudioEnable", props);
        AMRTCLogger.debug(TAG, "set audio enable " + enable);
        AudioTrack localAudioTrack = getLocalAudioTrack();
        if (localAudioTrack != null) {
            localAudioTrack.setEnabled(enable);
        }
    }


    /**
     * Returns true when there is no local audio track, so callers get the same answer as for an
     * enabled track.
     */
    public boolean getAudioEnableState() {
        AudioTrack localAudioTrack = getLocalAudioTrack();
        if (localAudioTrack != null) {
            return localAudioTrack.enabled();
        }
        return true;
    }

    /**
     * Delegated to the factory; does nothing once it is released.
     */
    public void enableAudioOutput(boolean enable) {
        AMRTCLogger.debug(TAG, "set audio output enable " + enable);
        if (mMediaFactory != null) {
            mMediaFactory.enableAudioOutput(enable);
        }

    }

    /**
     * Looks the id up among remote streams first, then the local one, and toggles its first video
     * track, then sends a modify message whose content holds video and stream with no SDP.
     * onAddStream calls this for every new remote stream.
     */
    public void streamVideo(String uuid, boolean open) {
        AMRTCLogger.info(TAG, "stream video enable " + uuid + "  enable " + open);
        AMRTCMediaStream stream = findStreamById(uuid);
        if (stream != null && stream.getMediaStream() != null) {
            MediaStream mediaStream = stream.getMediaStream();
            List<VideoTrack> videoTracks = mediaStream.videoTracks;
            if (videoTracks.size() > 0) {
                AMRTCLogger.info(TAG, "start stream local");
                VideoTrack videoTrack = videoTracks.get(0);
                // open is passed straight to setEnabled, so true enables video. The modify
                // message is sent even when no local stream matches the id.
                videoTrack.setEnabled(open);
                AMRTCLogger.info(TAG, "stop stream local");
            }
        }
        JSONObject content = new JSONObject();
        content.put("video", open);
        content.put("stream", uuid);
        if (mSignalingConnection != null) {
            mSignalingConnection.sendModifyMessageWithSDP(null, content);
        }
    }

    /**
     * Same shape as streamVideo for the first audio track; the modify content carries audio and
     * stream. onAddStream calls it with false when the config disabled audio.
     */
    public void streamAudio(String uuid, boolean open) {
        AMRTCLogger.info(TAG, "stream video enable " + uuid + "  enable " + open);
        AMRTCMediaStream stream = findStreamById(uuid);
        if (stream != null && stream.getMediaStream() != null) {
            MediaStream mediaStream = stream.getMediaStream();
            List<AudioTrack> audioTracks = mediaStream.audioTracks;
            if (audioTracks.size() > 0) {
                AudioTrack audioTrack = audioTracks.get(0);
                audioTrack.setEnabled(open);
            }
        }
        JSONObject content = new JSONObject();
        content.put("audio", open);
        content.put("stream", uuid);
        if (mSignalingConnection != null) {
            mSignalingConnection.sendModifyMessageWithSDP(null, content);
        }
    }

    /**
     * Remote streams win over the local stream when ids collide, and among remote streams the
     * first match is returned; null when nothing matches.
     */
    public AMRTCMediaStream findStreamById(String streamId) {
        AMRTCMediaStream stream = null;
        for (AMRTCMediaStream subStream : mRemoteStreams) {
            if (subStream != null && subStream.getStreamId().equals(streamId)) {
                stream = subStream;
                break;
            }
        }
        if (stream == null && mLocalStream != null) {
            if (mLocalStream.getStreamId().equals(streamId)) {
                stream = mLocalStream;
            }
        }
        return stream;
    }

    /**
     * Returns 0 once the factory is released.
     */
    public int getCurrentVideoInputIndex() {
        if (mMediaFactory == null) {
            return 0;
        }
        return mMediaFactory.getCurrentVideoInputIndex();
    }


    /**
     * Needs a local stream to exist; the outcome is reported by the factory through the callback,
     * which is never invoked when the early return is taken.
     */
    public void changeVideoInputDevice(int deviceIndex, AMRTCMediaFactory.SwitchDeviceCallBack callback) {
        AMRTCLogger.info(TAG, "change device change video device by index:" + deviceIndex);
        if (mLocalStream == null || mMediaFactory == null) {
            AMRTCLogger.warn(TAG, "changeVideoInputDevice: there's no camera stream sending yet.");
            return;
        }
        mMediaFactory.changeVideoInputDevice(deviceIndex, callback);
    }

    /**
     * Queued, so it runs after pending peer connection work and is dropped after teardown.
     */
    public void changeAudioInputDevice(final String newDeviceId) {
        submitTask(new Runnable() {
            @Override
            public void run() {
                AMRTCLogger.info(TAG, "change audio input device " + newDeviceId);
                if (mMediaFactory == null) {
                    return;
                }
                mMediaFactory.changeAudioInputDevice(newDeviceId);
            }
        });
    }

    /**
     * Runs directly on the caller's thread; ignored when audio was disabled in config.
     */
    public void changeAudioOutputDevice(AMRTCAudioManager.AudioDevice newDevice) {
        AMRTCLogger.info(TAG, "change audio output device " + newDevice);
        if (mAudioManager == null) {
            return;
        }
        mAudioManager.selectAudioDevice(newDevice);

    }

    /**
     * Internal stats result; a failed sample comes with null reports.
     */
    private interface AMRTCStatsCallbackInternal {
        void onCompleted(boolean success, StatsReport[] reports);
    }

    /**
     * With a callback, a missing, CLOSED or FAILED peer connection yields false without asking for
     * stats. Otherwise stats for all tracks are requested with a null track selector, and a result
     * arriving after the release task has started is turned into a failure.
     */
    private void getInstantStatusForMediaInternal(AMRTCStatsCallbackInternal callback) {
        if (mPeerConnection == null || mPeerConnection.iceConnectionState() == PeerConnection.IceConnectionState.CLOSED
                || mPeerConnection.iceConnectionState() == PeerConnection.IceConnectionState.FAILED) {
            AMRTCLogger.info(TAG, "Get Status but peer connection has been released or not null");
            if (callback != null) {
                callback.onCompleted(false, null);
                return;
            }
        }
        mPeerConnection.getStats(new StatsObserver() {
            @Override
            public void onComplete(StatsReport[] reports) {
                if (mIsClosePeerConnection) {
                    AMRTCLogger.info(TAG, "get stats but peer connection has been released");
                    if (callback != null) {
                        callback.onCompleted(false, null);
                    }
                    return;
                }
                if (callback != null) {
                    callback.onCompleted(true, reports);
                }
            }
        }, null);
    }

    /**
     * Public wrapper that converts native reports into AMRTCStatsReport objects; a failed sample
     * maps to a null array.
     */
    public void getInstantStatusForMedia(AMRTCStatsCallback callback) {
        getInstantStatusForMediaInternal((success, reports) -> {
            if (callback != null) {
                AMRTCStatsReport[] amrtcStatsReports = mapStatsReports(reports);
                callback.onCompleted(success, amrtcStatsReports);
            }
        });
    }

    /**
     * Index-preserving copy: null reports stay null at the same index, and a report without values
     * gets a null value array rather than an empty one. For example three reports with the second
     * one null give an array of three with index 1 null.
     */
    private AMRTCStatsReport[] mapStatsReports(StatsReport[] reports) {
        if (reports == null) {
            return null;
        }
        AMRTCStatsReport[] amrtcStatsReports = new AMRTCStatsReport[reports.length];
        for (int i = 0; i < reports.length; i++) {
            StatsReport statsReport = reports[i];
            if (statsReport == null) {
                amrtcStatsReports[i] = null;
                continue;
            }
            StatsReport.Value[] nativeValueList = statsReport.values;
            if (nativeValueList == null) {
                // 没有子项
                amrtcStatsReports[i] = new AMRTCStatsReport(statsReport.id, statsReport.type, statsReport.timestamp, null);
                continue;
            }
            AMRTCStatsReport.AMRTCValue[] amrtcValues = new AMRTCStatsReport.AMRTCValue[nativeValueList.length];
            for (int j = 0; j < nativeValueList.length; j++) {
                StatsReport.Value nativeValue = nativeValueList[j];
                if (nativeValue == null) {
                    amrtcValues[j] = null;
                    continue;
                }
                amrtcValues[j] = new AMRTCStatsReport.AMRTCValue(nativeValue.name, nativeValue.value);
            }
            amrtcStatsReports[i] = new AMRTCStatsReport(statsReport.id, statsReport.type, statsReport.timestamp, amrtcValues);
        }
        return amrtcStatsReports;
    }

    /**
     * When set, getStreamChange announces only added streams whose id is in mSubscribeIds; others
     * are logged and ignored.
     */
    private boolean isEnableSubscribeLimit;
    private List<String> mSubscribeIds;
    /**
     * When set, onRenegotiationNeeded passes each new offer through handleScreenProjectorSdp
     * before applying it.
     */
    private final boolean convertProjectorSdp;


    /**
     * Sorts "ssrc" reports into audio and video, send and receive. A report counts as sent when it
     * has "bytesSent" and as received when it has "bytesReceived". Sent audio and all received reports
     * must also have their SSRC in the matching SDP. Sent video is matched by googTrackId instead,
     * which tells the camera from the screen share. "VideoBwe" values merge into one map. Failed
     * samples deliver nothing.
     */
    private void getStatusForMedia(final AMRTCStatsCollectorCallback callback) {
        getInstantStatusForMediaInternal(new AMRTCStatsCallbackInternal() {
            @Override
            public void onCompleted(boolean success, StatsReport[] reports) {
                if (!success) {
                    return;
                }
                // A fresh AMRTCStats per sample; the callback receives it only when the sample
                // succeeded.
                AMRTCStats mrtcStats = new AMRTCStats();
                for (int i = 0; i < reports.length; i++) {
                    StatsReport statsReport = reports[i];
                    if (TextUtils.equals("ssrc", statsReport.type)) {
                        Map<String, Object> reportMap = convertStatsValuesToMap(statsReport.values);
                        // A missing mediaType becomes the text null and matches neither branch, so
                        // such reports are skipped.
                        String mediaType = String.valueOf(reportMap.get("mediaType"));
                        if (TextUtils.equals("audio", mediaType)) {
                            if (reportMap.containsKey("bytesSent")) {
                                //发送音频
                                if (isSSRCInSdp(statsReport.id, true)) {
                                    reportMap.put("sendAudio", true);
                                    mrtcStats.audioStats.add(reportMap);
                                }
                            } else if (reportMap.containsKey("bytesReceived")) {
                                //接收音频
                                if (isSSRCInSdp(statsReport.id, false)) {
                                    reportMap.put("receiveAudio", true);
                                    mrtcStats.audioStats.add(reportMap);
                                }
                            }
                        } else if (TextUtils.equals("video", mediaType)) {
                            if (reportMap.containsKey("bytesSent")) {
                                //发送的是视频
                                String cameraId = getSendVideoTrackId();
                                String screenId = getSendScreenTrackId();
                                // Camera is tested before screen share, so a report whose
                                // googTrackId equals the camera id is tagged sendVideo even if it
                                // also equals the screen id; a report matching neither is dropped.
                                if (!TextUtils.isEmpty(cameraId) && cameraId.equals(reportMap.get("googTrackId"))) {
                                    reportMap.put("sendVideo", true);
                                    mrtcStats.videoStats.add(reportMap);
                                } else if (!TextUtils.isEmpty(screenId) && screenId.equals(reportMap.get("googTrackId"))) {
                                    reportMap.put("sendScreen", true);
                                    mrtcStats.videoStats.add(reportMap);
                                }
                            } else if (reportMap.containsKey("bytesReceived")) {
                                //接收到的视频
                                if (isSSRCInSdp(statsReport.id, false)) {
                                    reportMap.put("receiveVideo", true);
                                    mrtcStats.videoStats.add(reportMap);
                                }
                            }
                        }
                    } else if ("VideoBwe".equals(statsReport.type)) {
                        // Values of every VideoBwe report are merged into one map, and a later
                        // report overwrites keys from an earlier one.
                        Map<String, Object> bweMap = convertStatsValuesToMap(statsReport.values);
                        mrtcStats.videoBwe.putAll(bweMap);
                    }
                }
                if (callback != null) {
                    callback.onStatsDelivered(mrtcStats);
                }
            }
        });
    }


    /**
     * Number of delivered samples in the current group; reset to 0 after the tenth.
     */
    private int mDataCount = 0;


    /**
     * Long stat names are stored under these short aliases; names not listed keep their original
     * name. mStatsList relies on the short forms.
     */
    private HashMap<String, String> mAliasMap = new HashMap<String, String>() {{
        put("aecDivergentFilterFraction", "aecDFF");
        put("audioInputLevel", "iLevel");
        put("googEchoCancellationQualityMin", "EC_QM");
        put("googEchoCancellationEchoDelayMedian", "EC_EDM");
        put("googEchoCancellationEchoDelayStdDev", "EC_EDSD");
        put("googEchoCancellationReturnLoss", "EC_RL");
        put("googEchoCancellationReturnLossEnhancement", "EC_RLE");
        put("googTypingNoiseState", "typingNS");
        put("audioOutputLevel", "oLevel");
        put("googDecodingCTSG", "decCTSG");
        put("googDecodingCTN", "decCTN");
        put("googDecodingNormal", "decNor");
        put("googDecodingPLC", "decPLC");
        put("googDecodingCNG", "decCNG");
        put("googDecodingPLCCNG", "decPLCCNG");
        put("googExpandRate", "expRate");
        put("bytesReceived", "bytesRecv");
        put("packetsReceived", "packetsRecv");
        put("codecImplementationName", "codec");
        put("googAccelerateRate", "accRate");
        put("googPreemptiveExpandRate", "preExpRate");
        put("googPreferredJitterBufferMs", "preJitBufMs");
        put("googFlushedBuffer", "flushedBuf");
        put("googSecondaryDecodedRate", "sndDecRate");
        put("googSpeechExpandRate", "speechExpRate");
        put("googJitterReceived", "jitRecv");
        put("googAvgEncodeMs", "avgEncMs");
        put("googBandwidthLimitedResolution", "bwLimitedRes");
        put("googPlisReceived", "plisRecv");
        put("googCpuLimitedResolution", "cpuLimitedRes");
        put("googFrameWidthSent", "sentW");
        put("googFrameRateInput", "inFR");
        put("googFrameRateSent", "sentFR");
        put("googFrameWidthInput", "inW");
        put("googEncodeUsagePercent", "encUsage");
        put("googFirsReceived", "firsRecv");
        put("googFrameHeightInput", "inH");
        put("googFrameHeightSent", "sentH");
        put("googViewLimitedResolution", "viewLimitedRes");
        put("googAdaptationChanges", "adaptChanges");
        put("googNacksReceived", "nacksRecv");
        put("googFirsSent", "firsSent");
        put("googFrameHeightReceived", "recvH");
        put("googFrameRateReceived", "recvFR");
        put("googFrameRateDecoded", "decFR");
        put("googFrameRateOutput", "outFR");
        put("googNacksSent", "nacksSent");
        put("googDecodeMs", "decMs");
        put("googMaxDecodeMs", "maxDecMs");
        put("googTargetDelayMs", "tarDelayMs");
        put("googRenderDelayMs", "renDelayMs");
        put("googFrameWidthReceived", "recvW");
        put("googPlisSent", "plisSent");
        put("googCurrentDelayMs", "curDelayMs");
        put("googJitterBufferMs", "jitBufMs");
        put("googMinPlayoutDelayMs", "syncDelayMs");
        put("googCaptureStartNtpTimeMs", "Ntp");
        put("googCodecName", "Codec");
        put("googRtt", "Rtt");
        put("googTrackId", "trackId");
        put("googActualEncBitrate", "actualEncBr");
        put("googBucketDelay", "bucketDelay");
        put("googAvailableReceiveBandwidth", "availableRecvBw");
        put("googAvailableSendBandwidth", "availableSendBw");
        put("googRetransmitBitrate", "retransBr");
        put("googTargetEncBitrate", "targetEncBr");
        put("googTransmitBitrate", "transBr");
        put("googChannelId", "channelId");
    }};
    /**
     * Stats collected as a series within each group; all others keep only their first sample.
     * Entries must use the shortened names from mAliasMap.
     */
    private List<String> mStatsList = new ArrayList<String>() {{
        add("expRate");
        add("accRate");
        add("preJitBufMs");
        add("flushedBuf");
        add("sndDecRate");
        add("speechExpRate");
        add("recvFR");
        add("decFR");
        add("outFR");
        add("nacksSent");
        add("curDelayMs");
        add("jitBufMs");
        add("syncDelayMs");
    }};
    /**
     * Received stats per SSRC: each maps a stat alias to a list that holds only the first value
     * for most stats and a growing series for stats in mStatsList. recvVideoMap below has the same
     * layout.
     */
    private Map<String, Map<String, List<Object>>> recvAudioMap = new HashMap<>(10);
    private Map<String, Map<String, List<Object>>> recvVideoMap = new HashMap<>(10);
    /**
     * Latest send stats keyed by sendAudio, sendVideo and sendVideoBwe; inner maps are overwritten
     * on every sample and emptied, not removed, at the end of a group.
     */
    private Map<String, Map<String, Object>> sendMap = new HashMap<>(10);
    /**
     * Reused envelope for the received groups: cleared and given a single key before each emit.
     */
    private Map<String, Object> reportMap = new HashMap<>();

    /**
     * Samples stats every second after a one-second delay. Each delivered sample is folded into
     * the group maps, and on the tenth the received audio and video groups are emitted only when
     * non-empty, the send map is emitted whenever a listener is given, and the group state is
     * reset. Failed samples do not advance the count, so a group spans ten successful samples.
     */
    public void startGetStats(AMRTCStatsGroupListener amrtcStatsGroupListener) {
        mStatsExecutor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                getStatusForMedia(new AMRTCStatsCollectorCallback() {
                    @Override
                    public void onStatsDelivered(AMRTCStats stats) {
                        mDataCount++;
                        handleAllStats(stats);

                        if (mDataCount == 10) {
                            if (amrtcStatsGroupListener != null) {
                                // 10秒重置一次
                                if (recvAudioMap.size() > 0) {
                                    reportMap.clear();
                                    reportMap.put("recvAudio", recvAudioMap);
                                    amrtcStatsGroupListener.onGetStatsGroup(JSON.toJSONString(reportMap));
                                }
                                if (recvVideoMap.size() > 0) {
                                    reportMap.clear();
                                    reportMap.put("recvVideo", recvVideoMap);
                                    amrtcStatsGroupListener.onGetStatsGroup(JSON.toJSONString(reportMap));
                                }
                                amrtcStatsGroupListener.onGetStatsGroup(JSON.toJSONString(sendMap));
                            }
                            // The reset happens even without a listener, so values never pile up
                            // across groups.
                            clearLocalStats();
                            mDataCount = 0;
                        }
                    }
                });
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    /**
     * Receive maps are emptied entirely, while send entries keep their keys with empty inner maps,
     * so the next group's send JSON still lists those keys even if nothing was sent.
     */
    private void clearLocalStats() {
        recvAudioMap.clear();
        recvVideoMap.clear();
        Set<String> sendKeys = sendMap.keySet();
        for (String sendKey : sendKeys) {
            Map<String, Object> val = sendMap.get(sendKey);
            if (val != null) {
                val.clear();
            }
        }
    }

    /**
     * The video bandwidth estimate is replaced on every sample, so a group reports only the latest
     * one. Keys are shortened through mAliasMap where an alias exists.
     */
    private void handleAllStats(AMRTCStats statsData) {
        // Audio and video lists go through the same routine with different flags; screen share
        // reports are tagged sendScreen, so neither call collects them as send stats.
        handleStats(statsData.audioStats, "receiveAudio", recvAudioMap, "sendAudio", "sendAudio");
        handleStats(statsData.videoStats, "receiveVideo", recvVideoMap, "sendVideo", "sendVideo");

        Set<String> setVals = statsData.videoBwe.keySet();
        Map<String, Object> sendData;
        String keyName = "sendVideoBwe";
        sendData = sendMap.get(keyName);
        // The bandwidth map is cleared before being refilled, so a sample with no VideoBwe report
        // leaves it empty.
        if (sendData == null) {
            sendData = new HashMap<>();
            sendMap.put(keyName, sendData);
        } else {
            sendData.clear();
        }
        for (String name : setVals) {
            String alias = mAliasMap.get(name);
            if (TextUtils.isEmpty(alias)) {
                alias = name;
            }
            sendData.put(alias, statsData.videoBwe.get(name));
        }
    }

    /**
     * One report can feed both sides: flagged received reports are appended under their ssrc
     * value, and each flagged sent report replaces the whole map under sendType, so when several
     * sent reports share a list the last one wins.
     */
    private void handleStats(List<Map<String, Object>> list, String isReceive, Map<String, Map<String, List<Object>>> recvObj,
                             String isSend, String sendType) {
        String key;
        Map<String, Object> sendVal;
        Object isRecv;
        Object isSnd;
        for (Map<String, Object> element : list) {
            isRecv = element.get(isReceive);
            if (isRecv != null && (Boolean) isRecv) {
                // Received entries are keyed by the report's ssrc stat, so one SSRC accumulates
                // values across the ten samples of a group.
                key = (String) element.get("ssrc");
                Map<String, List<Object>> item = recvObj.get(key);
                if (item == null) {
                    item = new HashMap<>();
                    recvObj.put(key, item);
                }
                Set<String> setVal = element.keySet();
                for (String val : setVal) {
                    Object value = element.get(val);
                    String alias = mAliasMap.get(val);
                    if (!TextUtils.isEmpty(alias)) {
                        val = alias;
                    }
                    // Worked example over three samples for one SSRC: googExpandRate is stored as
                    // expRate, which is in mStatsList, so its list grows to three values;
                    // googCodecName is stored as Codec, which is not, so it keeps only the first
                    // value.
                    List<Object> tempVal = item.get(val);
                    if (tempVal == null) {
                        List<Object> tempList = new ArrayList<>();
                        tempList.add(value);
                        item.put(val, tempList);
                    } else if (tempVal.size() == 0) {
                        tempVal.add(value);
                    } else {
                        if (tempVal.size() > 0 && mStatsList.contains(val)) {
                            tempVal.add(value);
                        }
                    }
                }
            }

            isSnd = element.get(isSend);
            if (isSnd != null && (Boolean) isSnd) {
                sendVal = sendMap.get(sendType);
                if (sendVal == null) {
                    sendVal = new HashMap<>();
                    sendMap.put(sendType, sendVal);
                }
                // Cleared for every sent report, so keys missing from the latest report do not
                // linger from an older one.
                sendVal.clear();
                Set<String> setVal2 = element.keySet();
                for (String name : setVal2) {
                    Object value = element.get(name);
                    String alias = mAliasMap.get(name);
                    if (!TextUtils.isEmpty(alias)) {
                        name = alias;
                    }
                    sendVal.put(name, value);
                }
            }
        }
    }

    /**
     * A repeated name overwrites the earlier value; null or empty input gives an empty map.
     */
    private Map<String, Object> convertStatsValuesToMap(StatsReport.Value[] values) {
        Map<String, Object> reportMap = new HashMap<>();
        if (values != null && values.length > 0) {
            for (int i = 0; i < values.length; i++) {
                StatsReport.Value value = values[i];
                reportMap.put(value.name, value.value);
            }
        }
        return reportMap;
    }

    /**
     * Builds its own constraints, the createPeerConnection set plus IceRestart, and creates the
     * offer directly rather than through the executor. The offer is applied only if signaling is
     * STABLE at that moment; otherwise it is logged and discarded, not parked. Success is always
     * sent as a modify message, never as an invite.
     */
    public void connectIceRestart() {
        AMRTCLogger.info(TAG, " connect ice restart ");
        AMRTCLogger.event(TAG, "iceRestart", null);
        MediaConstraints mediaConstraints = new MediaConstraints();
        mediaConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
        if (mDataChannelFlag) {
            mediaConstraints.optional.add(new MediaConstraints.KeyValuePair("RtpDataChannels", "true"));
        }
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", isReceiveAudio ? "true" : "false"));
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("IceRestart", "true"));
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "true"));
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "true"));
        mPeerConnection.createOffer(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                //只在信令状态稳定时设置本地 sdp
                if (mPeerConnection.signalingState() == PeerConnection.SignalingState.STABLE) {
                    // The same rewrite every local SDP receives: Opus parameters, stream tag and
                    // simulcast group, with aafec negotiated against the last applied remote
                    // description.
                    String sdp = regularSdpString(sessionDescription.description, mRemoteSdp != null ? mRemoteSdp.description : "");
                    mLocalSdp = new SessionDescription(sessionDescription.type, sdp);
                    AMRTCLogger.info(TAG, " connect ice restart and set local sdp " + mLocalSdp);
                    mPeerConnection.setLocalDescription(new SdpObserver() {
                        @Override
                        public void onCreateSuccess(SessionDescription sessionDescription) {

                        }

                        @Override
                        public void onSetSuccess() {
                            if (mSignalingConnection != null) {
                                mSignalingConnection.sendModifyMessageWithSDP(mLocalSdp, null);
                            }
                        }

                        @Override
                        public void onCreateFailure(String s) {

                        }

                        @Override
                        public void onSetFailure(String error) {
                            AMRTCLogger.error(TAG, "set local sdp failed " + error);
                            Map<String, String> map = new HashMap<>();
                            map.put("errMsg", "setLocalDescriptionOnFailed");
                            map.put("errCode", "301");
                            map.put("value", "signalError");
                            AMRTCLogger.event(TAG, "signalError", map);
                        }
                    }, mLocalSdp);
                } else {
                    AMRTCLogger.error(TAG, "create offer success and peerConnection state is not stable");
                }
            }

            @Override
            public void onSetSuccess() {

            }

            @Override
            public void onCreateFailure(String error) {
                // Offer creation failure is reported as a signalError event with code 302.
                AMRTCLogger.error(TAG, "create sdp failed with " + error);
                Map<String, String> map = new HashMap<>();
                map.put("errMsg", "createOfferFailed");
                map.put("errCode", "302");
                map.put("value", "signalError");
                AMRTCLogger.event(TAG, "signalError", map);
            }

            @Override
            public void onSetFailure(String s) {

            }
        }, mediaConstraints);
    }

    /**
     * Sender carrying the camera track, found by addStream; stays null for screen share or
     * audio-only publishing and is nulled when removeStream removes the camera stream.
     */
    private RtpSender mCameraRtpSender;

    /**
     * Creates the peer connection with continual ICE gathering and RTP data channels enabled in
     * its configuration, and stores the media constraints for later offers. This instance observes
     * the connection and, when flagged, an ordered data channel. An AEC dump requested before the
     * connection existed is started here.
     */
    private void createPeerConnection(List<AMRTCIceServer> servers) {
        List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        for (AMRTCIceServer server : servers) {
            iceServers.add(server.convertToWebrtcServer());
        }
        PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(iceServers);
        config.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        config.enableRtpDataChannel = true;

        mMediaConstraints = new MediaConstraints();
        mMediaConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
        if (mDataChannelFlag) {
            mMediaConstraints.optional.add(new MediaConstraints.KeyValuePair("RtpDataChannels", "true"));
        }
        // Receiving audio follows the config's audio flag, while receiving video is always
        // requested.
        mMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", isReceiveAudio ? "true" : "false"));
        mMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        mMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
        mMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
        mMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "true"));
        mMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "true"));
        mPeerConnection = mMediaFactory.createPeerConnectionWithConfiguration(config,
                mMediaConstraints, AMRTCMediaConnection.this);

        if (mDataChannelFlag) {
            DataChannel.Init init = new DataChannel.Init();
            init.ordered = true;
            mDataChannel = mPeerConnection.createDataChannel("SaturnDataChannel", init);

            mDataChannel.registerObserver(AMRTCMediaConnection.this);
            AMRTCLogger.info(TAG, " create data channel ");
        }

        if (!TextUtils.isEmpty(mAecFilePath)) {
            mMediaFactory.startAecDump(mAecFilePath, mAecDumpLimitSize);
        }
    }

    /**
     * 释放流
     */
    private void destroyConnection() {
        // Release runs once: a call made after the release task has run only logs and returns.
        if (mIsClosePeerConnection) {
            AMRTCLogger.debug(TAG, "connection has been released");
            return;
        }
        // Stats sampling is stopped immediately with shutdownNow on the caller's thread, before
        // the release is even queued.
        if (mStatsExecutor != null && !mStatsExecutor.isShutdown()) {
            mStatsExecutor.shutdownNow();
            mStatsExecutor = null;
        }
        // Release order inside the task: flag the connection closed so submitTask rejects new
        // work, stop local capture and playback by stream type, stop remote playback, stop any AEC
        // dump, dispose the data channel before the peer connection, then release the factory.
        submitTask(new Runnable() {
            @Override
            public void run() {
                AMRTCLogger.info(TAG, "destroy media connection");
                mIsClosePeerConnection = true;
                if (mLocalStream != null && mLocalStream.isHasVideo()) {
                    AMRTCLogger.info(TAG, "release local view");
                    mMediaFactory.stopCameraCapture();
                    mLocalStream.stopPlay();
                } else if (mLocalStream != null && mLocalStream.isHasScreen()) {
                    //close screen
                    mMediaFactory.stopScreenCapture();

                    mLocalStream.stopPlay();
                }

                mLocalStream = null;

                for (AMRTCMediaStream remoteStream : mRemoteStreams) {
                    AMRTCLogger.info(TAG, "release remote view");
                    remoteStream.stopPlay();
                }
                mRemoteStreams.clear();

                if (!TextUtils.isEmpty(mAecFilePath)) {
                    mAecFilePath = "";
                    mMediaFactory.stopAecDump();
                }

                if (mDataChannel != null) {
                    mDataChannel.dispose();
                    mDataChannel = null;
                }

                if (mPeerConnection != null) {
                    mPeerConnection.dispose();
                    mPeerConnection = null;
                }

                mMediaFactory.release();
                mMediaFactory = null;


            }
        });
        // shutdown, unlike shutdownNow, lets the release task and everything queued before it
        // finish; nulling the field right away makes later submitTask calls drop their tasks.
        if (mExecutorService != null && !mExecutorService.isShutdown()) {
            mExecutorService.shutdown();
            mExecutorService = null;
        }
    }

    public void stopScreenShare(AMRTCMediaStream remoteStream) {

    }

    //sdp 大小流处理
    private String regularSdpString(String sdp, String remoteSdp) {
        // Only a main local stream with an audio track gets its Opus parameters rewritten: mono,
        // DTX, fixed bitrate and playback-rate values, and an aafec value read from the local SDP,
        // 0 when absent.
        if (mLocalStream != null && mLocalStream.isMain() && mLocalStream.getMediaStream() != null
                && mLocalStream.getMediaStream().audioTracks.size() > 0) {
            OpusParam param = new OpusParam();
            param.maxAverageBitrate = 16000;
            param.maxPlaybackRate = 16000;
            param.minPtime = 10;
            param.stereo = false;
            param.useDtx = true;
            param.useInbandFec = true;
            param.nack = true;
            String aaFec = ALSdpUtils.al_sdpByGetAAFecVersion(sdp);
            if (TextUtils.isEmpty(aaFec)) {
                param.aaFec = 0;
            } else {
                param.aaFec = Integer.valueOf(aaFec);
            }

            // Worked cases: local and remote aafec both 2 keeps aafec 2 and turns in-band FEC and
            // NACK off; local 2 with remote 1, or a remote SDP without aafec, sets aafec to 0 and
            // leaves FEC and NACK on; with no remote SDP yet, the local value is kept and FEC and
            // NACK stay on.
            if (!TextUtils.isEmpty(remoteSdp)) {
                String remoteAAFecValue = ALSdpUtils.al_sdpByGetAAFecVersion(remoteSdp);
                if (!TextUtils.isEmpty(remoteAAFecValue) && !TextUtils.isEmpty(aaFec)) {
                    if (remoteAAFecValue.equals(aaFec)) {
                        //远端与本地 aafec 版本一致时才使用
                        param.useInbandFec = false;
                        param.nack = false;
                    } else {
                        param.aaFec = 0;
                    }
                } else {
                    param.aaFec = 0;
                }
            }
            AMRTCLogger.info(TAG, "modify opus param " + sdp);
            sdp = ALSdpUtils.al_sdpByModifyOpusParam(param, sdp);
        }
        // The stream tag goes in for any local stream, main or not. Once unPublishStream clears
        // mLocalStream, later SDPs carry no tag.
        if (mLocalStream != null) {
            sdp = ALSdpUtils.al_sdpByInsertingSaturnTagWithStreamId(mLocalStream.getStreamId(), mLocalStream.getType(), sdp);
        }
        AMRTCLogger.info(TAG, "al_sdpByInsertingSaturnTagWithStreamId " + sdp);
        // Simulcast groups are added only for a main local stream with video when config enables
        // simulcast; the SIM substring check stops a second pass over an already rewritten SDP
        // from inserting them twice.
        boolean mainVideo = mLocalStream != null && mLocalStream.getMediaStream() != null &&
                mLocalStream.isMain() && mLocalStream.getMediaStream().videoTracks.size() > 0;
        if (mUseSimulcast && mainVideo) {
            if (!sdp.contains("SIM")) {
                sdp = ALSdpUtils.al_sdpByInsertingSSRCGroupSIM(sdp);
                AMRTCLogger.info(TAG, "al_sdpByInsertingSSRCGroupSIM " + sdp);
            }
        }
        return sdp;
    }

    /**
     * Called after a remote offer is applied. The answer only requests receiving audio per config
     * and video, and it is applied only while the connection is in HAVE_REMOTE_OFFER; in any other
     * state it is logged and discarded. Once set it is sent as an answer message, and
     * mIsFirstCreateSDP is not touched.
     */
    private void createAnswer() {
        AMRTCLogger.debug(TAG, "create answer");
        submitTask(new Runnable() {
            @Override
            public void run() {
                MediaConstraints constraints = new MediaConstraints();
                constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", isReceiveAudio ? "true" : "false"));
                constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
                mPeerConnection.createAnswer(new SdpObserver() {
                    @Override
                    public void onCreateSuccess(SessionDescription sessionDescription) {
                        if (mPeerConnection.signalingState() == PeerConnection.SignalingState.HAVE_REMOTE_OFFER) {
                            String sdp = regularSdpString(sessionDescription.description, mRemoteSdp != null ? mRemoteSdp.description : "");
                            mLocalSdp = new SessionDescription(sessionDescription.type, sdp);
                            AMRTCLogger.info(TAG, " create answer and set local sdp " + mLocalSdp);
                            mPeerConnection.setLocalDescription(new SdpObserver() {
                                @Override
                                public void onCreateSuccess(SessionDescription sessionDescription) {

                                }

                                @Override
                                public void onSetSuccess() {
                                    if (mSignalingConnection != null) {
                                        mSignalingConnection.sendAnswerMessageWithSDP(mLocalSdp);
                                    }
                                }

                                @Override
                                public void onCreateFailure(String error) {

                                }

                                @Override
                                public void onSetFailure(String error) {
                                    // A failure here is only logged; unlike other set failures no
                                    // signalError event is sent.
                                    AMRTCLogger.error(TAG, "set local sdp failed " + error);
                                }
                            }, mLocalSdp);
                        } else {
                            AMRTCLogger.error(TAG, "create answer success and peerConnection state is not have-remote-offer");
                        }
                    }

                    @Override
                    public void onSetSuccess() {

                    }

                    @Override
                    public void onCreateFailure(String error) {
                        AMRTCLogger.error(TAG, "create answer failed " + error);
                        Map<String, String> map = new HashMap<>();
                        map.put("errMsg", "createAnswerFailed");
                        map.put("errCode", "303");
                        map.put("value", "signalError");
                        AMRTCLogger.event(TAG, "signalError", map);
                    }

                    @Override
                    public void onSetFailure(String error) {

                    }
                }, constraints);
            }
        });
    }

    @Override
    public void connectSignaling(boolean success) {
        if (success) {
            AMRTCLogger.info(TAG, "connectSignaling success ");
            // Factory init and the signaling connection can finish in either order. Whichever
            // comes second creates the peer connection, unless publishStream already did, and
            // reports Connected.
            if (mIsFactoryInit) {
                AMRTCLogger.info(TAG, "init PeerConnection ");
                if (mPeerConnection == null) {
                    createPeerConnection(getIceServersFromParam());
                }

                if (mAMRTCMediaConnectionEventCallback != null) {
                    mAMRTCMediaConnectionEventCallback.onRTCConnectionEvent(AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventConnected);
                }
            } else {
                // Creation is deferred to onInitSuccess, which reads this flag once the factory is
                // ready.
                isNeedCreatePeerConnection = true;
            }
        }
    }

    /**
     * Completes the handshake for the case where signaling succeeded first: creates the peer
     * connection if still missing and reports Connected from here.
     */
    @Override
    public void onInitSuccess() {
        mIsFactoryInit = true;
        AMRTCLogger.info(TAG, "peerConnection Factory onInitSuccess success ");
        if (isNeedCreatePeerConnection) {
            AMRTCLogger.info(TAG, "init PeerConnection ");
            if (mPeerConnection == null) {
                createPeerConnection(getIceServersFromParam());
            }
            if (mAMRTCMediaConnectionEventCallback != null) {
                mAMRTCMediaConnectionEventCallback.onRTCConnectionEvent(AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventConnected);
            }
        }
    }

    /**
     * An action of answer gives an ANSWER description; any other value, including a missing one,
     * is treated as an OFFER.
     */
    @Override
    public void getRemoteSdp(String sdp, String action, JSONObject route) {
        SessionDescription.Type type = SessionDescription.Type.OFFER;
        if ("answer".equals(action)) {
            type = SessionDescription.Type.ANSWER;
        }
        SessionDescription sessionDescription = new SessionDescription(type, sdp);
        setRemoteDescriptionInternal(sessionDescription);
    }

    /**
     * Queued, and skipped silently when no peer connection exists yet. mRemoteSdp changes only
     * after the set succeeds, and only an applied OFFER leads to createAnswer; an applied ANSWER
     * completes the local offer, returning signaling to STABLE so onSignalingChange can drain the
     * parked items.
     */
    private void setRemoteDescriptionInternal(SessionDescription sdp) {
        AMRTCLogger.info(TAG, "[SignalingState setting remote sdp]");
        submitTask(new Runnable() {
            @Override
            public void run() {
                if (mPeerConnection != null) {
                    mPeerConnection.setRemoteDescription(new SdpObserver() {
                        @Override
                        public void onCreateSuccess(SessionDescription sessionDescription) {

                        }

                        @Override
                        public void onSetSuccess() {
                            AMRTCLogger.info(TAG, "set remote sdp success " + sdp.description);
                            mRemoteSdp = sdp;
                            if (sdp.type == SessionDescription.Type.OFFER) {
                                createAnswer();
                            }
                        }

                        @Override
                        public void onCreateFailure(String s) {

                        }

                        @Override
                        public void onSetFailure(String error) {
                            // A failed set leaves mRemoteSdp unchanged and reports a signalError
                            // event with code 304.
                            AMRTCLogger.error(TAG, "set remote sdp failed  " + error);
                            Map<String, String> map = new HashMap<>();
                            map.put("errMsg", "setRemoteDescriptionFailed");
                            map.put("errCode", "304");
                            map.put("value", "signalError");
                            AMRTCLogger.event(TAG, "signalError", map);
                        }
                    }, sdp);
                }
            }
        });

    }

    /**
     * Additions arrive as a streams array, each announced through handleAddStream unless the
     * subscribe limit filters it out; a removal names one stream id and only reports Removed,
     * leaving mRemoteStreams unchanged until onRemoveStream.
     */
    @Override
    public void getStreamChange(JSONObject content, boolean add) {
        if (add) {
            JSONArray streams = content.getJSONArray("streams");
            if (streams != null && streams.size() > 0) {
                int infoSize = streams.size();
                for (int i = 0; i < infoSize; i++) {
                    JSONObject streamInfo = streams.getJSONObject(i);
                    if (isEnableSubscribeLimit) {
                        if (mSubscribeIds.contains(streamInfo.getString("id"))) {
                            handleAddStream(streamInfo);
                        } else {
                            AMRTCLogger.error(TAG, "on streams add , subscirbeIds no contains current stream , ignore this stream");
                        }
                    } else {
                        handleAddStream(streamInfo);

                    }
                }
            } else {
                AMRTCLogger.error(TAG, "on streams add , but streams is empty");
            }

        } else {
            AMRTCMediaStream delStream = findStreamById(content.getString("stream"));
            if (delStream != null && mAMRTCMediaConnectionEventCallback != null) {
                mAMRTCMediaConnectionEventCallback.onStreamEvent(AMRTCMediaStreamEvent.AMRTCMediaConnectionEventRemoteStreamRemoved, delStream);
            } else {
                AMRTCLogger.error(TAG, "on streams remove , but stream  is empty");
            }
        }
    }

    /**
     * For an unseen id, creates a placeholder entry with no MediaStream from id, mtype and
     * display; subscribeStream later sees the null MediaStream and requests it, and onAddStream
     * fills it in. Added is reported for new and already known ids alike.
     */
    private void handleAddStream(JSONObject streamInfo) {
        AMRTCMediaStream remoteStream = findStreamById(streamInfo.getString("id"));
        if (remoteStream == null) {
            AMRTCMediaStreamOptions options = new AMRTCMediaStreamOptions.Builder().local(false)
                    .id(streamInfo.getString("id")).mtype(streamInfo.getString("mtype")).display(streamInfo.getString("display")).build();
            remoteStream = new AMRTCMediaStream(options, null);
            mRemoteStreams.add(remoteStream);
        }
        if (mAMRTCMediaConnectionEventCallback != null) {
            mAMRTCMediaConnectionEventCallback.onStreamEvent(AMRTCMediaStreamEvent.AMRTCMediaConnectionEventRemoteStreamAdded, remoteStream);
        }
    }

    /**
     * A missing ringback flag reads as false.
     */
    @Override
    public void ringSignaling(JSONObject content) {
        boolean isRingBack = content.getBooleanValue("ringback");
        if (mAMRTCMediaConnectionEventCallback != null) {
            mAMRTCMediaConnectionEventCallback.onRing(isRingBack);
        }

    }

    /**
     * Answer is reported right after the remote description is queued, without waiting for it to
     * be applied.
     */
    @Override
    public void answerSignaling(SessionDescription remoteSDP) {
        setRemoteDescriptionInternal(remoteSDP);
        if (mAMRTCMediaConnectionEventCallback != null) {
            mAMRTCMediaConnectionEventCallback.onRTCConnectionEvent(AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventAnswer);
        }
    }

    @Override
    public void onGetSignalStateToSls(JSONObject jsonObj) {

    }

    /**
     * Forwards responseCode and responseMsg unchanged to the callback.
     */
    @Override
    public void getSignalResponseError(JSONObject content) {
        if (mAMRTCMediaConnectionEventCallback != null) {
            mAMRTCMediaConnectionEventCallback.onSignalError(content.getIntValue("responseCode"), content.getString("responseMsg"));
        }

    }

    /**
     * A remote hangup is only reported, keeping 603 as cause code when reading causeCode throws,
     * and tears nothing down. A local one releases the peer connection and a self-created
     * transport here and reports Disconnected, without touching signaling or the audio manager.
     */
    @Override
    public void hangupSignaling(JSONObject params, boolean isRemote) {
        AMRTCLogger.error(TAG, "hangupSignaling , content is " + params.toJSONString());
        if (isRemote) {
            if (mAMRTCMediaConnectionEventCallback != null) {
                int causeCode = 603;
                try {
                    causeCode = params.getIntValue("causeCode");
                } catch (Exception e) {
                    AMRTCLogger.warn(TAG, "no causeCode found ");
                }
                mAMRTCMediaConnectionEventCallback.onHangUp(causeCode, params.getString("cause"));
            }
        } else {
            destroyConnection();
            destroyTransport();
            if (mAMRTCMediaConnectionEventCallback != null) {
                mAMRTCMediaConnectionEventCallback.onRTCConnectionEvent(AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventDisconnected);
            }
        }

    }

    /**
     * Reported to the app as a hangup with the failure's cause fields; nothing is torn down here.
     */
    @Override
    public void signalingConnectedFailed(JSONObject params) {
        AMRTCLogger.error(TAG, "signalingConnectedFailed " + params);
        if (mAMRTCMediaConnectionEventCallback != null) {
            mAMRTCMediaConnectionEventCallback.onHangUp(params.getIntValue("causeCode"), params.getString("cause"));
        }

    }


    /**
     * Stores the grade on the matching stream, local or remote, before reporting NetGrade; an
     * unknown id and a null callback produce the same log line.
     */
    @Override
    public void onNetGrade(JSONObject content) {
        String streamId = content.getString("stream");
        AMRTCMediaStream stream = findStreamById(streamId);
        if (mAMRTCMediaConnectionEventCallback != null && stream != null) {
            stream.updateNetGrade(content.getIntValue("grade"));
            mAMRTCMediaConnectionEventCallback.onStreamEvent(AMRTCMediaStreamEvent.AMRTCMediaConnectionEventNetGrade, stream);
        } else {
            AMRTCLogger.error(TAG, "onNetGrade failed ,can't find stream by Id " + streamId);
        }

    }

    @Override
    public void onNetWeak(JSONObject content) {
        String streamId = content.getString("stream");
        AMRTCMediaStream stream = findStreamById(streamId);
        if (mAMRTCMediaConnectionEventCallback != null && stream != null) {
            String weakStatus = content.getString("status");
            boolean weak = false;
            if (content.containsKey("weak")) {
                weak = content.getBooleanValue("weak");
            }
            //状态归一为 DISCONNECTED / WEAK / NORMAL
            String type = "DISCONNECTED";
            // Normalization examples: status weak gives WEAK; status disconnected gives
            // DISCONNECTED whatever weak says; any other or missing status gives NORMAL, raised to
            // WEAK when weak is true. Status matching ignores case.
            if (!"DISCONNECTED".equalsIgnoreCase(weakStatus)) {
                if ("WEAK".equalsIgnoreCase(weakStatus)) {
                    type = "WEAK";
                } else {
                    type = "NORMAL";
                }
            }
            if (weak && TextUtils.equals(type, "NORMAL")) {
                type = "WEAK";
            }
            stream.updateNetStatus(type);
            mAMRTCMediaConnectionEventCallback.onStreamEvent(AMRTCMediaStreamEvent.AMRTCMediaConnectionEventNetWeak, stream);
        } else {
            AMRTCLogger.error(TAG, "onNetWeak failed ,can't find stream by Id " + streamId);
        }


    }

    /**
     * A close-video notice is reported as NotReceive for that stream, and onOpenVideo below
     * reports Receive; unknown ids are only logged.
     */
    @Override
    public void onCloseVideo(JSONObject jsonObj) {
        String streamId = jsonObj.getString("stream");
        AMRTCMediaStream stream = findStreamById(streamId);
        if (mAMRTCMediaConnectionEventCallback != null && stream != null) {
            mAMRTCMediaConnectionEventCallback.onStreamEvent(AMRTCMediaStreamEvent.AMRTCMediaConnectionEventRemoteStreamNotReceive, stream);
        } else {
            AMRTCLogger.error(TAG, " close video failed ,can't find stream by Id " + streamId);
        }
    }

    @Override
    public void onOpenVideo(JSONObject jsonObj) {
        String streamId = jsonObj.getString("stream");
        AMRTCMediaStream stream = findStreamById(streamId);
        if (mAMRTCMediaConnectionEventCallback != null && stream != null) {
            mAMRTCMediaConnectionEventCallback.onStreamEvent(AMRTCMediaStreamEvent.AMRTCMediaConnectionEventRemoteStreamReceive, stream);
        } else {
            AMRTCLogger.error(TAG, " open video failed ,can't find stream by Id " + streamId);
        }
    }

    @Override
    public void onGetSignalChannelOpenState(boolean open) {
        if (mAMRTCMediaConnectionEventCallback != null) {
            mAMRTCMediaConnectionEventCallback.onRTCConnectionEvent(open ?
                    AMRTCMediaConnectionEvent.AMRTCMediaConnectionSignalingChannelStateOpen :
                    AMRTCMediaConnectionEvent.AMRTCMediaConnectionSignalingChannelStateClose);
        }
    }

    //--peerconnection delegate
    @Override
    public void onSignalingChange(final PeerConnection.SignalingState signalingState) {
        // Queued, so it sees the state after earlier tasks. On STABLE at most one parked item is
        // handled, the oldest stream action if any, otherwise the oldest parked offer; the rest
        // wait for later STABLE transitions. CLOSED clears the negotiation flag so a later ICE
        // success is reported again.
        AMRTCLogger.info(TAG, "[onSignalingChange]: " + signalingState);
        submitTask(new Runnable() {
            @Override
            public void run() {
                switch (signalingState) {
                    case STABLE:
                        if (mCacheMediaStreamActions.size() > 0) {
                            AMRTCLogger.info(TAG, "[onSignalingChange stable and handle cache action ] ");
                            AMRTCMediaStreamAction mediaStreamAction = mCacheMediaStreamActions.poll();
                            AMRTCLogger.info(TAG, "[handle cache action ]  " + mediaStreamAction);
                            // publish goes straight to addStream because the STABLE check is
                            // already done here, while subscribe and unsubscribe re-enter the
                            // public methods, which check the state again and can park the action
                            // once more.
                            switch (mediaStreamAction.mediaAction) {
                                case "publish":
                                    addStream(mediaStreamAction.mediaStream);
                                    break;
                                case "subscribe":
                                    subscribeStream(mediaStreamAction.mediaStream);
                                    break;
                                case "unPublish":
                                    removeStream(mediaStreamAction.mediaStream);
                                    break;
                                case "unSubscribe":
                                    unsubscribeStream(mediaStreamAction.mediaStream);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            if (mCacheLocalSessionDescription.size() > 0) {
                                SessionDescription description = mCacheLocalSessionDescription.poll();
                                // A parked offer is rewritten only now, against the current local
                                // stream and remote SDP rather than those present when it was
                                // created.
                                String sdp = regularSdpString(description.description, mRemoteSdp != null ? mRemoteSdp.description : "");
                                mLocalSdp = new SessionDescription(description.type, sdp);
                                AMRTCLogger.info(TAG, "on signal change set local sdp " + sdp);
                                mPeerConnection.setLocalDescription(new SdpObserver() {
                                    @Override
                                    public void onCreateSuccess(SessionDescription sessionDescription) {

                                    }

                                    @Override
                                    public void onSetSuccess() {
                                        AMRTCLogger.info(TAG, "set local sdp success");

                                        // The first applied description goes out as an invite and
                                        // every later one as a modify; the flag flips only after a
                                        // successful set.
                                        if (mIsFirstCreateSDP) {
                                            if (mSignalingConnection != null) {
                                                mSignalingConnection.sendInviteMessageWithSDP(mLocalSdp);
                                            }
                                            mIsFirstCreateSDP = false;
                                        } else {
                                            if (mSignalingConnection != null) {
                                                mSignalingConnection.sendModifyMessageWithSDP(mLocalSdp, null);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onCreateFailure(String s) {

                                    }

                                    @Override
                                    public void onSetFailure(String s) {
                                        AMRTCLogger.info(TAG, "set local sdp failed  " + s);
                                        Map<String, String> map = new HashMap<>();
                                        map.put("errMsg", "setLocalDescriptionFailed");
                                        map.put("errCode", "301");
                                        map.put("value", "signalError");
                                        AMRTCLogger.event(TAG, "signalError", map);
                                    }
                                }, mLocalSdp);

                            }
                        }
                        break;
                    case HAVE_LOCAL_OFFER:
                        break;
                    case HAVE_LOCAL_PRANSWER:
                        break;
                    case HAVE_REMOTE_OFFER:
                        break;
                    case HAVE_REMOTE_PRANSWER:
                        break;
                    case CLOSED:
                        mMediaNegotiationSuccess = false;
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Binds a WebRTC remote stream to an entry by id: a placeholder without media takes it,
     * otherwise a new entry is appended, which also happens when an entry with that id already
     * holds media. Audio is then disabled if receiving audio is off, video is disabled or enabled
     * per the controller, each of which also sends a modify message, and Subscribed is reported.
     */
    @Override
    public void onAddStream(final MediaStream mediaStream) {
        AMRTCLogger.info(TAG, "webrtc add remote stream: " + mediaStream.getId());
        submitTask(new Runnable() {
            @Override
            public void run() {
                String streamId = mediaStream.getId();
                AMRTCLogger.info(TAG, "add remote stream: " + streamId);
                AMRTCMediaStream remoteStream = findStreamById(streamId);
                if (remoteStream != null && remoteStream.getMediaStream() == null) {
                    remoteStream.setMediaStream(mediaStream);
                } else {
                    AMRTCMediaStreamOptions options = new AMRTCMediaStreamOptions.Builder().id(streamId).local(false).build();
                    remoteStream = new AMRTCMediaStream(options, mediaStream, null);
                    mRemoteStreams.add(remoteStream);
                }
                if (!isReceiveAudio) {
                    AMRTCLogger.info(TAG, "disable audio for " + streamId);
                    streamAudio(streamId, false);
                }
                if (mMediaStreamController != null && mMediaStreamController.shouldDisableVideo(streamId)) {
                    AMRTCLogger.info(TAG, "disable video for " + streamId);
                    streamVideo(streamId, false);
                } else {
                    streamVideo(streamId, true);
                }
                if (mAMRTCMediaConnectionEventCallback != null) {
                    mAMRTCMediaConnectionEventCallback.onStreamEvent(AMRTCMediaStreamEvent.AMRTCMediaConnectionEventRemoteStreamSubscribed, remoteStream);
                }
            }
        });
    }

    /**
     * Drops the entry, detaches its MediaStream, reports UnSubscribed and only then closes it, so
     * listeners receive the stream object before it is closed. Unknown ids are ignored.
     */
    @Override
    public void onRemoveStream(final MediaStream mediaStream) {
        submitTask(new Runnable() {
            @Override
            public void run() {
                String streamId = mediaStream.getId();
                AMRTCLogger.info(TAG, "remove remote stream: " + streamId);
                AMRTCMediaStream removedStream = findStreamById(streamId);
                if (removedStream != null) {
                    mRemoteStreams.remove(removedStream);
                    removedStream.setMediaStream(null);

                    if (mAMRTCMediaConnectionEventCallback != null) {
                        mAMRTCMediaConnectionEventCallback.onStreamEvent(AMRTCMediaStreamEvent.AMRTCMediaConnectionEventRemoteStreamUnSubscribed, removedStream);
                    }
                    removedStream.close();
                }
            }
        });
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {

    }

    /**
     * After release it does nothing. Otherwise it queues an offer built with the stored
     * constraints; if signaling is STABLE when the offer is ready, the offer is rewritten,
     * converted for the projector when enabled, applied and sent, and otherwise it is parked for
     * onSignalingChange unless the connection is CLOSED.
     */
    @Override
    public void onRenegotiationNeeded() {
        if (mIsClosePeerConnection) {
            AMRTCLogger.warn(TAG, "onRenegotiationNeeded but peerConnection close or localStream is null");
            return;
        }
        AMRTCLogger.debug(TAG, "onRenegotiationNeeded");
        submitTask(new Runnable() {
            @Override
            public void run() {
                AMRTCLogger.info(TAG, " creating local sdp");
                if (mPeerConnection != null && mPeerConnection.signalingState() != PeerConnection.SignalingState.CLOSED) {
                    mPeerConnection.createOffer(new SdpObserver() {
                        @Override
                        public void onCreateSuccess(SessionDescription sessionDescription) {
                            if (mPeerConnection.signalingState() == PeerConnection.SignalingState.STABLE) {
                                AMRTCLogger.info(TAG, " get sdp " + sessionDescription.description);

                                String sdp = regularSdpString(sessionDescription.description, mRemoteSdp != null ? mRemoteSdp.description : "");
                                sdp = handleScreenProjectorSdp(sdp);
                                mLocalSdp = new SessionDescription(sessionDescription.type, sdp);
                                AMRTCLogger.info(TAG, "set local sdp " + sdp);
                                mPeerConnection.setLocalDescription(new SdpObserver() {
                                    @Override
                                    public void onCreateSuccess(SessionDescription sessionDescription) {

                                    }

                                    @Override
                                    public void onSetSuccess() {
                                        AMRTCLogger.info(TAG, "set local sdp success");
                                        if (mIsFirstCreateSDP) {
                                            if (mSignalingConnection != null) {
                                                mSignalingConnection.sendInviteMessageWithSDP(mLocalSdp);
                                            }
                                            mIsFirstCreateSDP = false;
                                        } else {
                                            if (mSignalingConnection != null) {
                                                mSignalingConnection.sendModifyMessageWithSDP(mLocalSdp, null);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onCreateFailure(String s) {

                                    }

                                    @Override
                                    public void onSetFailure(String s) {
                                        AMRTCLogger.info(TAG, "set local sdp failed  " + s);
                                        Map<String, String> map = new HashMap<>();
                                        map.put("errMsg", "setLocalDescriptionFailed");
                                        map.put("errCode", "301");
                                        map.put("value", "signalError");
                                        AMRTCLogger.event(TAG, "signalError", map);
                                    }
                                }, mLocalSdp);
                            } else {
                                if (mPeerConnection.signalingState() != PeerConnection.SignalingState.CLOSED) {
                                    AMRTCLogger.debug(TAG, "peerConnection.signalingState is not RTCSignalingStateStable");
                                    //等待信令稳定后继续处理。
                                    mCacheLocalSessionDescription.offer(sessionDescription);
                                }
                            }
                        }

                        @Override
                        public void onSetSuccess() {

                        }

                        // Offer creation failures on this path are only logged, without a
                        // signalError event.
                        @Override
                        public void onCreateFailure(String error) {
                            AMRTCLogger.error(TAG, "create sdp failed with " + error);
                        }

                        @Override
                        public void onSetFailure(String s) {

                        }
                    }, mMediaConstraints);
                }

            }
        });
    }

    /**
     * Returns the SDP untouched unless projector conversion was enabled in config; otherwise a
     * fixed H264 block replaces the existing one and the video payload list is rewritten.
     */
    private String handleScreenProjectorSdp(String sdp) {
        if (!convertProjectorSdp) {
            return sdp;
        }
        //把 payload 127 的 H264 段替换为 payload 107 的 H264 段，并调整 m=video 的 payload 列表
        int start = sdp.indexOf("a=rtpmap:127 H264/90000");
        // Minus one ends the cut before the character preceding the FID ssrc-group line, so that
        // separator stays in the SDP after the replacement.
        int end = sdp.indexOf("a=ssrc-group:FID") - 1;
        String module = sdp.substring(start, end);
        AMRTCLogger.debug(TAG, "handleScreenProjectorSdp " + module);

        String replaceTo = "a=rtpmap:107 H264/90000\n" +
                "a=rtcp-fb:107 ccm fir\n" +
                "a=rtcp-fb:107 nack\n" +
                "a=rtcp-fb:107 nack pli\n" +
                "a=rtcp-fb:107 goog-remb\n" +
                "a=rtcp-fb:107 transport-cc\n" +
                "a=fmtp:107 level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f\n" +
                "a=rtpmap:116 red/90000\n" +
                "a=rtpmap:99 rtx/90000\n" +
                "a=fmtp:99 apt=107\n" +
                "a=rtpmap:98 rtx/90000\n" +
                "a=fmtp:98 apt=116\n" +
                "a=rtpmap:117 ulpfec/90000";

        // The payload list is matched as exact text; any other m=video line is left unchanged by
        // replace.
        String rtpCodec = "m=video 9 UDP/TLS/RTP/SAVPF 127 97 98 99 100";

        String replaceCodec = "m=video 9 UDP/TLS/RTP/SAVPF 100 101 107 116 117 96 97 99 98";
        sdp = sdp.replace(module, replaceTo);
        sdp = sdp.replace(rtpCodec, replaceCodec);
        return sdp;
    }

    /**
     * Queued. Each candidate is sent as an info message of kind candidate with sdpMLineIndex,
     * sdpMid and the candidate line nested under candidate, and its type is added to
     * mIceCandidateStage.
     */
    @Override
    public void onIceCandidate(final IceCandidate iceCandidate) {
        submitTask(new Runnable() {
            @Override
            public void run() {
                AMRTCLogger.info(TAG, "[onIceCandidate] iceCandidate" + iceCandidate);
                JSONObject info = new JSONObject();
                JSONObject candidate = new JSONObject();
                info.put("candidate", candidate);

                candidate.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
                candidate.put("sdpMid", iceCandidate.sdpMid);
                candidate.put("candidate", iceCandidate.sdp);

                if (mSignalingConnection != null) {
                    mSignalingConnection.sendInfoMessageWithSDP("candidate", info);
                }

                // Example: a line of the form candidate:F 1 udp P ADDR PORT typ host splits into
                // eight fields with the type at index 7, host; a later srflx candidate makes the
                // stage host, srflx, and a repeated type is skipped by the contains check.
                Map<String, Object> reportMap = convertIceCandidateToMap(iceCandidate.sdp);
                String type = reportMap.get("type").toString();
                if (TextUtils.isEmpty(mIceCandidateStage)) {
                    mIceCandidateStage = type;
                } else {
                    if (!mIceCandidateStage.contains(type)) {
                        mIceCandidateStage = String.format("%s, %s", mIceCandidateStage, type);
                    }
                }
            }
        });

    }

    /**
     * ssrc 中判断发送 or 接收流
     *
     * @param ssrcId ssrc Id
     * @param send   是否发送流。
     * @return ssrc 是否出现在对应的 sdp 中
     */
    boolean isSSRCInSdp(String ssrcId, boolean send) {
        // Cuts "ssrc_" and "_send"/"_recv"; the number is matched as plain text anywhere in the SDP.
        String ssrc = ssrcId.substring(5, ssrcId.length() - 5);
        // Example: ssrc_1234_recv yields 1234, which must appear somewhere in the remote SDP; send
        // ids are checked against the local SDP instead. Any plain-text match counts, and a
        // missing SDP gives false.
        if (send && mLocalSdp != null && !TextUtils.isEmpty(ssrc) && mLocalSdp.description.contains(ssrc)) {
            return true;
        } else if (!send && mRemoteSdp != null && !TextUtils.isEmpty(ssrc)) {
            if (mRemoteSdp != null && mRemoteSdp.description.contains(ssrc)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Id of the first video track of the local stream, or an empty string; stats use it to
     * recognise camera send reports.
     */
    private String getSendVideoTrackId() {
        if (mLocalStream != null && mLocalStream.isLocal()) {
            if (mLocalStream.getMediaStream() != null
                    && mLocalStream.getMediaStream().videoTracks.size() > 0) {
                return mLocalStream.getMediaStream().videoTracks.get(0).id();
            }
        }
        return "";
    }

    /**
     * Id of the first video track when the local stream is a screen share, otherwise an empty
     * string.
     */
    String getSendScreenTrackId() {
        if (mLocalStream != null && mLocalStream.isHasScreen()) {
            if (mLocalStream.getMediaStream() != null
                    && mLocalStream.getMediaStream().videoTracks.size() > 0) {
                return mLocalStream.getMediaStream().videoTracks.get(0).id();
            }
        }
        return "";
    }

    /**
     * Looks for candidate: and splits the rest on single spaces; fields are stored only when there
     * are at least eight, otherwise the map is empty. Priority is field 3, address 4, port 5, and
     * the raw array is kept under fields.
     */
    private Map<String, Object> convertIceCandidateToMap(String sdp) {
        Map<String, Object> map = new HashMap<>();
        int sdpStartIndex = sdp.indexOf("candidate:");
        if (sdpStartIndex > -1) {
            sdpStartIndex += 10;
        } else {
            return map;
        }
        String substring = sdp.substring(sdpStartIndex);
        String[] parts = substring.split(" ");
        if (parts.length >= 8) {
            map.put("component", parts[1]);
            map.put("type", parts[7]);
            map.put("foundation", parts[0]);
            map.put("protocol", parts[2]);
            map.put("address", parts[4]);
            map.put("port", parts[5]);
            map.put("priority", parts[3]);
            map.put("fields", parts);
        }
        return map;
    }

    /**
     * Queued. CONNECTED and COMPLETED report negotiation success once; the flag stays set until
     * FAILED or CLOSED clears it, so a CONNECTED to COMPLETED step or a recovery from DISCONNECTED
     * is not reported again. FAILED reports failure each time it occurs, and DISCONNECTED is only
     * logged.
     */
    @Override
    public void onIceConnectionChange(final PeerConnection.IceConnectionState iceConnectionState) {
        AMRTCLogger.info(TAG, "onIceConnectionChange" + iceConnectionState);
        submitTask(new Runnable() {
            @Override
            public void run() {
                switch (iceConnectionState) {
                    case NEW:
                        break;
                    case CHECKING:
                        break;
                    case CONNECTED:
                        //与 COMPLETED 相同处理
                    case COMPLETED:
                        if (!mMediaNegotiationSuccess) {
                            AMRTCLogger.info(TAG, "[IceConnectionState]:RTCIceConnectionStateCompleted");
                            mMediaNegotiationSuccess = true;
                            if (mAMRTCMediaConnectionEventCallback != null) {
                                mAMRTCMediaConnectionEventCallback.onRTCConnectionEvent(AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventMediaNegotiationSuccess);
                            }
                        }
                        break;
                    case FAILED:
                        AMRTCLogger.error(TAG, "[IceConnectionState]:RTCIceConnectionStateFailed");
                        mMediaNegotiationSuccess = false;
                        if (mAMRTCMediaConnectionEventCallback != null) {
                            mAMRTCMediaConnectionEventCallback.onRTCConnectionEvent(AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventMediaNegotiationFailed);
                        }
                        break;
                    case DISCONNECTED:
                        AMRTCLogger.error(TAG, "[IceConnectionState]:RTCIceConnectionStateDisconnected");
                        break;
                    case CLOSED:
                        mMediaNegotiationSuccess = false;
                        AMRTCLogger.warn(TAG, "[IceConnectionState]:RTCIceConnectionStateClosed");
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public void onIceConnectionReceivingChange(boolean b) {

    }

    /**
     * On COMPLETE, sends an info message whose candidate field is the text end-of-candidates;
     * other gathering states are only logged.
     */
    @Override
    public void onIceGatheringChange(final PeerConnection.IceGatheringState iceGatheringState) {
        submitTask(new Runnable() {
            @Override
            public void run() {
                AMRTCLogger.info(TAG, "[onIceGatheringChange]: " + iceGatheringState);
                if (iceGatheringState == PeerConnection.IceGatheringState.COMPLETE) {
                    JSONObject info = new JSONObject();
                    info.put("candidate", "end-of-candidates");
                    if (mSignalingConnection != null) {
                        mSignalingConnection.sendInfoMessageWithSDP("candidate", info);
                    }
                }
            }
        });

    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {

    }

    @Override
    public void onTrack(RtpTransceiver transceiver) {

    }

    @Override
    public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {

    }

    @Override
    public void onBufferedAmountChange(long previousAmount) {

    }

    /**
     * DataChannel observer: reports DataChannelConnected on OPEN and DataChannelConnectedFailed on
     * CLOSED, both only while signaling is not CLOSED; CONNECTING and CLOSING are ignored.
     */
    @Override
    public void onStateChange() {
        submitTask(new Runnable() {
            @Override
            public void run() {
                if (mDataChannel != null && mPeerConnection != null) {
                    AMRTCLogger.info(TAG, "[dataChannel onStateChange]:" + mDataChannel.state());
                    if (mDataChannel.state() == DataChannel.State.CLOSED && mPeerConnection.signalingState() != PeerConnection.SignalingState.CLOSED) {
                        if (mAMRTCMediaConnectionEventCallback != null) {
                            mAMRTCMediaConnectionEventCallback.onRTCConnectionEvent(AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventDataChannelConnectedFailed);
                        }

                    } else if (mDataChannel.state() == DataChannel.State.OPEN && mPeerConnection.signalingState() != PeerConnection.SignalingState.CLOSED) {
                        if (mAMRTCMediaConnectionEventCallback != null) {
                            mAMRTCMediaConnectionEventCallback.onRTCConnectionEvent(AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventDataChannelConnected);
                        }
                    }
                }
            }
        });

    }

    /**
     * Decodes the payload as UTF-8. Signal messages whose content lacks a true response flag are
     * treated as requests: sub_video toggles the camera encodings, and every such request is
     * echoed back with response set to true. Parse errors are logged, and every message, signal or
     * not, is then passed to onData.
     */
    @Override
    public void onMessage(DataChannel.Buffer buffer) {
        String msg = null;
        if (buffer.data.hasArray()) {
            msg = new String(buffer.data.array(), Charset.forName("UTF-8"));
        } else {
            byte[] bytes = new byte[buffer.data.remaining()];
            buffer.data.get(bytes);
            msg = new String(bytes, Charset.forName("UTF-8"));
        }

        if (!TextUtils.isEmpty(msg)) {
            AMRTCLogger.info(TAG, "handle data channel msg " + msg);

            try {
                JSONObject jsonObject = JSON.parseObject(msg);
                if (TextUtils.equals(jsonObject.getString("type"), "signal")) {
                    JSONObject body = jsonObject.getJSONObject("content");
                    if (body != null) {
                        Boolean res = body.getBoolean("response");
                        if (res == null || !res) {
                            String cmd = body.getString("cmd");
                            if ("sub_video".equalsIgnoreCase(cmd)) {
                                Boolean isHDOpen = body.getBoolean("main");
                                Boolean isSmallOpen = body.getBoolean("small");
                                changeLocalVideo(isSmallOpen, isHDOpen);

                            }
                            body.put("response", true);
                            sendData(jsonObject.toJSONString());
                        }
                    }
                }
            } catch (Exception e) {
                AMRTCLogger.error(TAG, " handle data channel msg error", e);
            }
        }
        if (mAMRTCMediaConnectionEventCallback != null) {
            mAMRTCMediaConnectionEventCallback.onData(msg);
        }

    }

    /**
     * Encoding 0 follows the small flag and encoding 1 the main flag; a null flag or a missing
     * encoding leaves that entry as it is. Example: small false and main true turn encoding 0 off
     * and encoding 1 on. Nothing happens without a camera sender.
     */
    private void changeLocalVideo(Boolean isSmall, Boolean isHDopen) {
        if (mCameraRtpSender != null) {

            AMRTCLogger.info(TAG, "change local video " + isSmall + "   isHDopen " + isHDopen);
            RtpParameters rtpParameters = mCameraRtpSender.getParameters();
            if (rtpParameters != null && rtpParameters.encodings != null) {
                if (isSmall != null && rtpParameters.encodings.size() > 0) {
                    rtpParameters.encodings.get(0).active = isSmall;
                }
                if (isHDopen != null && rtpParameters.encodings.size() > 1) {
                    rtpParameters.encodings.get(1).active = isHDopen;
                }
            }
            mCameraRtpSender.setParameters(rtpParameters);

        }
    }

    /**
     * Passed straight through to the event callback when one is still set.
     */
    @Override
    public void onWebRtcMsg(int type) {
        AMRTCLogger.debug(TAG, "onWebRtcMsg : " + type);
        if (mAMRTCMediaConnectionEventCallback != null) {
            mAMRTCMediaConnectionEventCallback.onWebRtcMsg(type);
        }
    }

    @Override
    public void dtmf(int i) {

    }
}
