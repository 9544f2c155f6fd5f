/*
 * Probes which public (server-reflexive) addresses, TURN relay addresses and local host address
 * the device can reach with a given ICE server list. It applies an audio-receiving offer to a peer
 * connection so WebRTC gathers candidates, then sorts each gathered candidate by type. If the
 * factory is not ready yet, the detect call is deferred until onInitSuccess replays it.
 * onDetectSuccess reports once: on three relays plus one public address, on a null candidate, or
 * via the 2 s then 3 s timers. It releases everything unless the handler asks to keep it.
 */
package com.obravex.mediasdk.connection;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.obravex.mediasdk.log.AMRTCLogger;
import com.obravex.mediasdk.rtc.AMRTCMediaFactory;
import com.obravex.mediasdk.util.AMRTCUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public class AMRTCMediaLocalTurnDetect implements AMRTCMediaFactory.OnFactoryInitListener {

    private static final String LOG_TAG = "mediaLocalTurnDetect";
    /**
     * Volatile because the timer thread reads it; set by onDetectSuccess and by release(), so at
     * most one report is made.
     */
    private volatile boolean mIsCompleteDetect = false;
    /**
     * Together with mIsNeedDetect, lets a detect request arrive before the factory has finished
     * initialising: the request only records itself, and onInitSuccess replays it with
     * mIceServers.
     */
    private boolean mIsFactoryInitSuccess = false;
    private AMRTCDetectCompletionHandler mDetectCompletionHandler;
    private boolean mIsNeedDetect = false;
    private List<AMRTCIceServer> mIceServers = new ArrayList<>();
    /**
     * Copy-on-write lists, as candidates are added from the ICE callback thread while the timer
     * thread reads their sizes and the completion handler receives the lists themselves.
     */
    private List<AMRTCDetectPublicInfo> mPublicIpList = new CopyOnWriteArrayList<AMRTCDetectPublicInfo>();
    private List<AMRTCDetectRelayInfo> mRelayList = new CopyOnWriteArrayList<AMRTCDetectRelayInfo>();
    /**
     * Address of the most recent host candidate; null if none was gathered before the report.
     */
    private String mLocalIp;
    private final ScheduledExecutorService mExecutor;
    private AMRTCMediaFactory mMediaFactory;
    private PeerConnection mPeerConnection;
    private ScheduledFuture mTimeCounter;

    public AMRTCMediaLocalTurnDetect(Context context, AMRTCDetectCompletionHandler completionHandler) {
        mDetectCompletionHandler = completionHandler;
        // The single thread that runs both timers; it is shut down in release(), after which
        // scheduling another timer would be rejected.
        mExecutor = Executors.newSingleThreadScheduledExecutor();
        mMediaFactory = new AMRTCMediaFactory();
        // Minimal config for the detection factory: only a context, no data channel and no
        // hardware video acceleration; everything else keeps the Builder defaults.
        AMRTCMediaConnectionConfig mediaConnectionConfig = new AMRTCMediaConnectionConfig.Builder()
                .context(context)
                .dataChannelFlag(false)
                .enableVideoHwAcceleration(false)
                .build();
        // The init result arrives through this object's onInitSuccess; until then any detect call
        // is deferred.
        mMediaFactory.initForDetect(mediaConnectionConfig, this);
    }

    @Override
    public void onInitSuccess() {
        mIsFactoryInitSuccess = true;
        // Replays a detect call made before init finished, using the servers that call stored.
        if (mIsNeedDetect) {
            detectLocalTurnServerWithIceServices(mIceServers);
        }
    }

    /**
     * First check, 2 s after the offer is started. If any relay or public address is already
     * known, it reports what was found; otherwise gathering gets 3 more seconds. If the ICE path
     * already reported meanwhile, mIsCompleteDetect is set and the task exits.
     */
    private void startFirstTimeCounter() {
        mTimeCounter = mExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                if (mIsCompleteDetect) {
                    return;
                }
                if ((mPublicIpList.size() == 0) && (mRelayList.size() == 0)) {
                    // no detect info
                    AMRTCLogger.debug(LOG_TAG, "start second time counter");
                    startSecondTimeCounter();
                } else {
                    AMRTCLogger.debug(LOG_TAG, "first check success");
                    onDetectSuccess();
                }
            }
        }, 2L, TimeUnit.SECONDS);
    }

    private void startSecondTimeCounter() {
        // Reports after 3 s whatever was gathered, even if both lists are still empty, so the
        // handler is reached about 5 s after the offer was started at the latest.
        mTimeCounter = mExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                AMRTCLogger.debug(LOG_TAG, "end second time counter");
                onDetectSuccess();
            }
        }, 3L, TimeUnit.SECONDS);
    }

    /**
     * A null argument keeps the previously stored list, so the deferred call replayed from
     * onInitSuccess (which passes mIceServers) reuses the same servers. Null entries are logged
     * and skipped.
     */
    public void detectLocalTurnServerWithIceServices(List<AMRTCIceServer> iceServers) {
        AMRTCLogger.debug(LOG_TAG, "begin detect ice servers is " + JSON.toJSONString(iceServers));
        if (iceServers != null) {
            mIceServers = iceServers;
        }
        List<PeerConnection.IceServer> servers = new ArrayList<>();
        for(AMRTCIceServer ice : mIceServers) {
            if (ice == null) {
                AMRTCLogger.debug(LOG_TAG, "add ice server but ice server is null");
                continue;
            }
            AMRTCLogger.debug(LOG_TAG, "add ice server " + JSON.toJSONString(ice));
            servers.add(ice.convertToWebrtcServer());
        }
        // Servers are converted before this check, but the peer connection is only built once the
        // factory is ready; the early return leaves detection pending.
        if (!mIsFactoryInitSuccess) {
            mIsNeedDetect = true;
            return;
        }
        AMRTCLogger.debug(LOG_TAG, "real start detect" + JSON.toJSONString(servers));
        PeerConnection.RTCConfiguration rtcConfiguration = new PeerConnection.RTCConfiguration(servers);
        // Continual gathering over every network type, so candidates keep arriving from all
        // interfaces instead of stopping after one gathering pass.
        rtcConfiguration.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        rtcConfiguration.candidateNetworkPolicy = PeerConnection.CandidateNetworkPolicy.ALL;
        MediaConstraints mediaConstraints = new MediaConstraints();
        // Asks the offer to receive audio, so the offer has a media section for ICE to gather
        // candidates for, though no track is added here.
        mediaConstraints.optional.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio","true"));
        mPeerConnection = mMediaFactory.createPeerConnectionWithConfiguration(
                rtcConfiguration,
                mediaConstraints,
                new DetectObserver());
        // Candidate gathering begins only once the local description is applied. Failures at
        // either step are only logged, leaving the timers to report empty or partial results.
        mPeerConnection.createOffer(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                AMRTCLogger.debug(LOG_TAG, "create offer success");
                // The peer connection may already have been disposed and nulled by release()
                // before this offer callback runs.
                if (mPeerConnection != null) {
                    mPeerConnection.setLocalDescription(new SdpObserver() {
                        @Override
                        public void onCreateSuccess(SessionDescription sessionDescription) {

                        }

                        @Override
                        public void onSetSuccess() {
                            AMRTCLogger.debug(LOG_TAG, "set local sdp success");
                        }

                        @Override
                        public void onCreateFailure(String s) {

                        }

                        @Override
                        public void onSetFailure(String errStr) {
                            AMRTCLogger.debug(LOG_TAG, "set local sdp failed " + errStr);
                        }
                    }, sessionDescription);
                }
            }

            @Override
            public void onSetSuccess() {

            }

            @Override
            public void onCreateFailure(String s) {
                AMRTCLogger.debug(LOG_TAG,"on create offer failed " + s);
            }

            @Override
            public void onSetFailure(String s) {

            }
        }, mediaConstraints);
        // Started right after createOffer is issued, not after the local description is set, so
        // the 2 s count includes offer creation.
        startFirstTimeCounter();
    }

    public void release() {
        // Marks detection complete, so a timer task already running reports nothing afterwards.
        mIsCompleteDetect = true;
        if (mPeerConnection != null) {
            mPeerConnection.dispose();
            mPeerConnection = null;
        }
        if (mMediaFactory != null) {
            mMediaFactory.release();
            mMediaFactory = null;
        }
        if (mTimeCounter != null) {
            // true interrupts the timer task if it is running; this includes the case where
            // release() is reached from inside that task through onDetectSuccess.
            mTimeCounter.cancel(true);
        }
        // Lets already queued tasks finish but accepts no new ones; any pending timer was
        // cancelled just above.
        mExecutor.shutdown();
    }

    /**
     * Reports at most once, whichever path arrives first: early criteria, end-of-candidates or a
     * timer. Synchronized, as the ICE thread and the timer thread may both arrive at once.
     */
    private synchronized void onDetectSuccess(){
        if(mIsCompleteDetect){
            return;
        }
        mIsCompleteDetect = true;
        AMRTCLogger.debug(LOG_TAG, " on detect success");
        if(mDetectCompletionHandler != null){
            // The handler receives the lists themselves, not copies, and its return value decides
            // ownership. true lets this object release everything now. false leaves the peer
            // connection and factory alive until the caller calls release().
            boolean releaseResource = mDetectCompletionHandler.onDetectComplete(mPublicIpList,mRelayList,mLocalIp);
            //如果承诺不需要在使用，释放资源；如果需要继续暂存接口内数据，不需要释放
            if(releaseResource){
                release();
            }
        } else {
            release();
        }
    }

    /**
     * Only onIceCandidate does any work; every other observer callback is ignored.
     */
    public class DetectObserver implements PeerConnection.Observer {

        @Override
        public void onSignalingChange(PeerConnection.SignalingState signalingState) {

        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {

        }

        @Override
        public void onIceConnectionReceivingChange(boolean b) {

        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {

        }

        @Override
        public void onIceCandidate(IceCandidate iceCandidate) {
            if (iceCandidate != null) {
                // Missing fields fall back to an empty string, so a candidate line that does not
                // parse is logged and dropped.
                Map<String, Object> candidateFields = convertIceCandidateToMap(iceCandidate.sdp);
                String candidateType = AMRTCUtils.getOrDefault(candidateFields, "type", "").toString();
                String turnIp = AMRTCUtils.getOrDefault(candidateFields, "address", "").toString();
                if (TextUtils.isEmpty(candidateType) || TextUtils.isEmpty(turnIp)) {
                    AMRTCLogger.debug(LOG_TAG, "on ice candidate , but get empty type or turnIp");
                    return;
                }
                AMRTCLogger.debug(LOG_TAG, "on ice candidate , and type is " + candidateType);
                // find candidate type is relay
                if (TextUtils.equals(candidateType, "relay")) {
                    if (!isRelayInList(turnIp)) {
                        mRelayList.add(new AMRTCDetectRelayInfo(turnIp, iceCandidate.rttToTurnMs));
                        // Early finish: three distinct relay addresses plus at least one public
                        // address end detection before the timers do. Example: relays R1 and R2
                        // and public P1 are gathered; when a third relay R3 arrives, the sizes
                        // become 3 and 1 and the report is made at once.
                        if (mRelayList.size() >= 3 && mPublicIpList.size() >= 1) {
                            AMRTCLogger.debug(LOG_TAG, "relay complete detect in 2s ");
                            onDetectSuccess();
                        }
                    }
                } else if (TextUtils.equals(candidateType, "srflx")) {
                    if (!isPublicInList(turnIp)) {
                        // Public addresses are kept with the candidate's network type. The same
                        // early-finish check runs here because the public address may arrive after
                        // the third relay.
                        mPublicIpList.add(new AMRTCDetectPublicInfo(turnIp, iceCandidate.networkType));
                        if (mRelayList.size() >= 3 && mPublicIpList.size() >= 1) {
                            AMRTCLogger.debug(LOG_TAG, "relay complete detect in 2s ");
                            onDetectSuccess();
                        }
                    }
                } else if (TextUtils.equals(candidateType, "host")) {
                    // Not deduplicated: each host candidate overwrites the last, so the reported
                    // local IP is the latest one seen.
                    mLocalIp = turnIp;
                }
            } else {
                AMRTCLogger.debug(LOG_TAG, "ice candidate is null ");
                // A null candidate is taken as the end of gathering, and whatever has been
                // collected is reported.
                onDetectSuccess();
            }
        }

        /**
         * Deduplicates by relay address only, so a repeat candidate for an address already listed
         * is dropped along with its round-trip time.
         */
        private boolean isRelayInList(String ip) {
            for (AMRTCDetectRelayInfo relayInfo : mRelayList) {
                if (TextUtils.equals(ip, relayInfo.iceServerIp)) {
                    return true;
                }
            }
            return false;
        }

        private boolean isPublicInList(String ip) {
            for (AMRTCDetectPublicInfo publicInfo : mPublicIpList) {
                if (TextUtils.equals(ip, publicInfo.ip)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Splits the text after "candidate:" on spaces; in the standard candidate syntax index 6
         * holds the word typ, so the type is index 7. For "candidate:1 1 udp 2122 ADDR 5000 typ
         * relay", foundation is 1, component 1, protocol udp, priority 2122, address ADDR, port
         * 5000 and type relay. A line without the prefix or with fewer than 8 parts gives an empty
         * map.
         */
        private Map<String, Object> convertIceCandidateToMap(String candidateSdp) {
            Map<String, Object> candidateFields = new HashMap<>();
            int offset = candidateSdp.indexOf("candidate:");
            if (offset > -1) {
                String candidateStr = candidateSdp.substring(offset + "candidate:".length());
                String[] parts = candidateStr.split(" ");
                if (parts.length >= 8) {
                    candidateFields.put("component", parts[1]);
                    candidateFields.put("type", parts[7]);
                    candidateFields.put("foundation", parts[0]);
                    candidateFields.put("protocol", parts[2]);
                    candidateFields.put("address", parts[4]);
                    candidateFields.put("port", parts[5]);
                    candidateFields.put("priority", parts[3]);
                    candidateFields.put("fields", parts);
                }
            }
            return candidateFields;
        }

        @Override
        public void onAddStream(MediaStream mediaStream) {
        }

        @Override
        public void onRemoveStream(MediaStream mediaStream) {
        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {
        }

        @Override
        public void onRenegotiationNeeded() {
        }

        @Override
        public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {

        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {

        }
    }

}
