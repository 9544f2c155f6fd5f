// Stand-in for the WebRTC engine (org.webrtc, a native library): plain Java, no native code.
package org.webrtc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * A Plan B peer connection kept in plain Java. Calls return at once; SDP work, candidates, stats and
 * observer callbacks run in order on the connection's own thread. States follow WebRTC's offer/answer
 * rules. Offers and answers are built from the streams added (audio opus, video H264/VP8 with an RTX
 * FID group, an m=application section once a data channel exists). setLocalDescription gathers a host
 * candidate on 127.0.0.1, a srflx candidate per stun: server and a relay candidate per turn: server
 * (addressed at that server's host); setRemoteDescription reports the streams named by the remote
 * a=ssrc ... msid: and a=msid: lines that appear (onAddStream) or vanish (onRemoveStream). Once an
 * answer is applied ICE goes CHECKING then CONNECTED and data channels open. Media "flows" from then on:
 * a track's byte counter grows with the time since ICE connected or the track appeared, whichever is
 * later (audio 4000 B/s, video 40000 B/s per active layer; nothing for a disabled local track), and
 * getStats reports the counters under the legacy names.
 */
public class PeerConnection {
    private static final String[] KINDS = {"audio", "video", "application"};
    private static final String[] MIDS = {"audio", "video", "data"};
    private static final String[] PAYLOADS = {"111", "127 97 98 99 100", "109"};
    private static final String[] CODECS = {
            "a=rtpmap:111 opus/48000/2\r\na=rtcp-fb:111 transport-cc\r\na=rtcp-fb:111 nack\r\n"
                    + "a=fmtp:111 minptime=10;useinbandfec=1\r\n",
            "a=rtpmap:127 H264/90000\r\na=rtcp-fb:127 nack\r\na=rtcp-fb:127 nack pli\r\n"
                    + "a=fmtp:127 level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f\r\n"
                    + "a=rtpmap:97 rtx/90000\r\na=fmtp:97 apt=127\r\na=rtpmap:98 VP8/90000\r\na=rtcp-fb:98 nack\r\n"
                    + "a=rtcp-fb:98 nack pli\r\na=rtpmap:99 rtx/90000\r\na=fmtp:99 apt=98\r\na=rtpmap:100 red/90000\r\n",
            "a=rtpmap:109 google-data/90000\r\n"};
    private static final long AUDIO_RATE = 4000;
    private static final long VIDEO_RATE = 40000;
    private static final Random RANDOM = new Random();

    private final RTCConfiguration config;
    private final Observer observer;
    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "PeerConnection");
        t.setDaemon(true);
        return t;
    });
    private volatile SignalingState signalingState = SignalingState.STABLE;
    private volatile IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private final List<MediaStream> localStreams = new CopyOnWriteArrayList<>();
    private final List<RtpSender> senders = new CopyOnWriteArrayList<>();
    private final List<DataChannel> dataChannels = new CopyOnWriteArrayList<>();
    // The fields below are used on the connection's thread only.
    private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<>();
    /** kind+trackId -> {kind, trackId, ssrc} of each remote track. */
    private Map<String, String[]> remoteTracks = new LinkedHashMap<>();
    /** ssrc -> {bytes received, System.nanoTime() of the last update}. */
    private final Map<String, long[]> received = new LinkedHashMap<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
    private int sdpVersion;
    private final String cname = token(16);
    private String iceUfrag = token(4);
    private String icePwd = token(24);
    private String gatheredUfrag;
    private long statsNanos = System.nanoTime();
    /** System.nanoTime() when ICE got connected: media counts from then on. */
    private volatile long connectedNanos = Long.MAX_VALUE;

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { GATHERING, COMPLETE }

    /** Unset (null): gathering completes after one round. */
    public enum ContinualGatheringPolicy { GATHER_CONTINUALLY }

    public enum CandidateNetworkPolicy { ALL }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);

        default void onTrack(RtpTransceiver transceiver) {
        }
    }

    public static class IceServer {
        final String url;

        private IceServer(String url) {
            this.url = String.valueOf(url);
        }

        /** url: "stun:host[:port]" or "turn:host[:port][?transport=...]" (also stuns:/turns:). */
        public static Builder builder(String url) {
            return new Builder(url);
        }

        public static class Builder {
            private final String url;

            private Builder(String url) {
                this.url = url;
            }

            /** TURN credentials: the stand-in's relays ask for none. */
            public Builder setUsername(String username) {
                // The name is dropped; WebRTC's builder keeps username and password in the
                // IceServer it creates, for TURN authentication.
                return this;
            }

            public Builder setPassword(String password) {
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(url);
            }
        }
    }

    public static class RTCConfiguration {
        final List<IceServer> iceServers;
        public ContinualGatheringPolicy continualGatheringPolicy;
        public CandidateNetworkPolicy candidateNetworkPolicy;
        public boolean enableRtpDataChannel;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    PeerConnection(RTCConfiguration config, Observer observer) {
        this.config = config;
        this.observer = observer;
    }

    /** Runs task on the connection's thread unless the connection is closed by then. */
    void post(Runnable task) {
        try {
            thread.execute(() -> {
                if (signalingState != SignalingState.CLOSED) {
                    task.run();
                }
            });
        } catch (RejectedExecutionException closed) {
            // disposed
        }
    }

    public SignalingState signalingState() {
        return signalingState;
    }

    public IceConnectionState iceConnectionState() {
        return iceConnectionState;
    }

    public boolean addStream(MediaStream stream) {
        if (localStreams.contains(stream)) {
            return false;
        }
        localStreams.add(stream);
        List<MediaStreamTrack> tracks = new ArrayList<>(stream.audioTracks);
        tracks.addAll(stream.videoTracks);
        for (MediaStreamTrack track : tracks) {
            senders.add(new RtpSender(stream.getId(), track));
        }
        post(observer::onRenegotiationNeeded);
        return true;
    }

    public void removeStream(MediaStream stream) {
        if (localStreams.remove(stream)) {
            senders.removeIf(sender -> sender.streamId.equals(stream.getId()));
            post(observer::onRenegotiationNeeded);
        }
    }

    /** One sender per track added; video senders have two encodings. */
    public List<RtpSender> getSenders() {
        return new ArrayList<>(senders);
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        DataChannel channel = new DataChannel(label, this);
        dataChannels.add(channel);
        if (dataChannels.size() == 1) {
            post(observer::onRenegotiationNeeded);
        }
        return channel;
    }

    /** Sections: a kind with a local track or OfferToReceive<Kind>=true, one negotiated before, data once a channel exists. */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            if (MediaConstraints.isTrue(constraints, "IceRestart")) {
                iceUfrag = token(4);
                icePwd = token(24);
            }
            List<String> kinds = new ArrayList<>();
            for (int i = 0; i < KINDS.length; i++) {
                boolean wanted = i == 2 ? !dataChannels.isEmpty() : sends(KINDS[i]) || receives(true, constraints, i);
                if (wanted || localDescription != null && localDescription.description.contains("m=" + KINDS[i] + " ")) {
                    kinds.add(KINDS[i]);
                }
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp(kinds, true, constraints)));
        });
    }

    /** Answers the remote offer section by section. */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                sdpObserver.onCreateFailure("CreateAnswer called in wrong state: " + signalingState);
                return;
            }
            List<String> kinds = new ArrayList<>();
            for (String line : remoteDescription.description.split("\r?\n")) {
                String kind = line.startsWith("m=") ? line.split(" ")[0].substring(2) : "";
                // Sections of other kinds are left out of the answer, while WebRTC answers every
                // offered m-line and rejects unsupported ones with port 0.
                if (Arrays.asList(KINDS).contains(kind)) {
                    kinds.add(kind);
                }
            }
            // The answer lists the same fixed codecs as an offer; WebRTC keeps only the codecs
            // both sides support.
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp(kinds, false, null)));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            boolean offer = sdp.type == SessionDescription.Type.OFFER;
            // Every type but OFFER is taken as a final answer and leads to STABLE, here and in
            // setRemoteDescription; WebRTC moves a provisional answer to a PRANSWER state instead.
            SignalingState next = offer ? (isStable() || signalingState == SignalingState.HAVE_LOCAL_OFFER ? SignalingState.HAVE_LOCAL_OFFER : null)
                    : (signalingState == SignalingState.HAVE_REMOTE_OFFER ? SignalingState.STABLE : null);
            if (next == null) {
                sdpObserver.onSetFailure("SetLocalDescription called in wrong state: " + signalingState);
                return;
            }
            localDescription = sdp;
            changeSignalingState(next);
            sdpObserver.onSetSuccess();
            gatherCandidates(sdp.description);
            if (!offer) {
                negotiated();
            }
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            boolean offer = sdp.type == SessionDescription.Type.OFFER;
            SignalingState next = offer ? (isStable() || signalingState == SignalingState.HAVE_REMOTE_OFFER ? SignalingState.HAVE_REMOTE_OFFER : null)
                    : (signalingState == SignalingState.HAVE_LOCAL_OFFER ? SignalingState.STABLE : null);
            if (next == null) {
                sdpObserver.onSetFailure("SetRemoteDescription called in wrong state: " + signalingState);
                return;
            }
            remoteDescription = sdp;
            changeSignalingState(next);
            updateRemoteStreams(sdp.description);
            sdpObserver.onSetSuccess();
            if (!offer) {
                negotiated();
            }
        });
    }

    /**
     * Reports: "ssrc_<n>_send" per local track (ssrc, mediaType, googTrackId, bytesSent, packetsSent,
     * googCodecName), "ssrc_<n>_recv" per remote track (same with bytesReceived, packetsReceived) and
     * "bweforvideo" of type VideoBwe (googTransmitBitrate, googAvailableReceiveBandwidth: video bits per
     * second since the previous call).
     */
    public void getStats(StatsObserver statsObserver, MediaStreamTrack track) {
        // The track argument is ignored and every local sender and remote track is reported;
        // WebRTC's legacy call limits the reports to the given track.
        post(() -> {
            long now = System.nanoTime();
            double timestamp = System.currentTimeMillis();
            List<StatsReport> reports = new ArrayList<>();
            long videoSent = 0;
            long videoReceived = 0;
            for (RtpSender sender : senders) {
                String kind = sender.track().kind();
                long rate = "video".equals(kind) ? VIDEO_RATE : AUDIO_RATE;
                long added = grow(sender.sent, rate * sender.activeLayers(), now);
                videoSent += "video".equals(kind) ? added : 0;
                reports.add(ssrcReport(String.valueOf(sender.ssrc), kind, sender.track().id(), "Sent", sender.sent[0], timestamp));
            }
            for (String[] remote : remoteTracks.values()) {
                long[] counter = received.get(remote[2]);
                long added = grow(counter, "video".equals(remote[0]) ? VIDEO_RATE : AUDIO_RATE, now);
                videoReceived += "video".equals(remote[0]) ? added : 0;
                reports.add(ssrcReport(remote[2], remote[0], remote[1], "Received", counter[0], timestamp));
            }
            // Bandwidth figures come from the video bytes counted here, e.g. 100000 bytes over 2 s
            // gives 400000 bits per second; WebRTC reports its bandwidth estimator's figures.
            double seconds = Math.max(0.001, (now - statsNanos) / 1e9);
            statsNanos = now;
            reports.add(new StatsReport("bweforvideo", "VideoBwe", timestamp, new StatsReport.Value[]{
                    new StatsReport.Value("googTransmitBitrate", String.valueOf((long) (videoSent * 8 / seconds))),
                    new StatsReport.Value("googAvailableReceiveBandwidth", String.valueOf((long) (videoReceived * 8 / seconds)))}));
            statsObserver.onComplete(reports.toArray(new StatsReport[0]));
        });
    }

    /** Closes: signaling and ICE CLOSED (reported), data channels closed, no callbacks afterwards. */
    public void dispose() {
        // Local streams and senders are not disposed here, whereas WebRTC's dispose also removes
        // and disposes the local streams and its senders.
        if (signalingState == SignalingState.CLOSED) {
            return;
        }
        signalingState = SignalingState.CLOSED;
        iceConnectionState = IceConnectionState.CLOSED;
        observer.onSignalingChange(SignalingState.CLOSED);
        observer.onIceConnectionChange(IceConnectionState.CLOSED);
        for (DataChannel channel : dataChannels) {
            channel.changeState(DataChannel.State.CLOSED);
        }
        thread.shutdown();
    }

    private boolean isStable() {
        return signalingState == SignalingState.STABLE;
    }

    private void changeSignalingState(SignalingState next) {
        if (signalingState != next) {
            signalingState = next;
            observer.onSignalingChange(next);
        }
    }

    private boolean sends(String kind) {
        for (RtpSender sender : senders) {
            if (sender.track().kind().equals(kind)) {
                return true;
            }
        }
        return false;
    }

    /** An offer receives a kind where OfferToReceive<Kind> is "true"; an answer receives what is offered. */
    private static boolean receives(boolean offer, MediaConstraints constraints, int kindIndex) {
        return !offer || MediaConstraints.isTrue(constraints, kindIndex == 0 ? "OfferToReceiveAudio" : "OfferToReceiveVideo");
    }

    private String sdp(List<String> kinds, boolean offer, MediaConstraints constraints) {
        StringBuilder s = new StringBuilder("v=0\r\no=- ").append(sessionId).append(' ').append(++sdpVersion)
                .append(" IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE");
        for (String kind : kinds) {
            s.append(' ').append(MIDS[Arrays.asList(KINDS).indexOf(kind)]);
        }
        s.append("\r\na=msid-semantic: WMS");
        for (MediaStream stream : localStreams) {
            s.append(' ').append(stream.getId());
        }
        s.append("\r\n");
        for (String kind : kinds) {
            int i = Arrays.asList(KINDS).indexOf(kind);
            s.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(PAYLOADS[i])
                    .append("\r\nc=IN IP4 0.0.0.0\r\na=rtcp:9 IN IP4 0.0.0.0\r\na=ice-ufrag:").append(iceUfrag)
                    .append("\r\na=ice-pwd:").append(icePwd).append("\r\na=setup:").append(offer ? "actpass" : "active")
                    .append("\r\na=mid:").append(MIDS[i]).append("\r\n");
            if (i < 2) {
                boolean send = sends(kind);
                // An answer always counts as receiving, whatever the offer asked: against an
                // a=recvonly offer, a sending answerer still writes a=sendrecv, where WebRTC would
                // answer a=sendonly.
                boolean receive = receives(offer, constraints, i);
                s.append(send && receive ? "a=sendrecv\r\n" : send ? "a=sendonly\r\n" : receive ? "a=recvonly\r\n" : "a=inactive\r\n");
            }
            s.append("a=rtcp-mux\r\n").append(CODECS[i]);
            for (RtpSender sender : senders) {
                if (sender.track().kind().equals(kind)) {
                    long[] ssrcs = i == 1 ? new long[]{sender.ssrc, sender.rtxSsrc} : new long[]{sender.ssrc};
                    if (i == 1) {
                        s.append("a=ssrc-group:FID ").append(sender.ssrc).append(' ').append(sender.rtxSsrc).append("\r\n");
                    }
                    for (long ssrc : ssrcs) {
                        s.append("a=ssrc:").append(ssrc).append(" cname:").append(cname).append("\r\na=ssrc:").append(ssrc)
                                .append(" msid:").append(sender.streamId).append(' ').append(sender.track().id()).append("\r\n");
                    }
                }
            }
        }
        return s.toString();
    }

    /** Gathers once per ICE ufrag (again after an ICE restart), for the first section of the description. */
    private void gatherCandidates(String sdp) {
        String ufrag = attribute(sdp, "a=ice-ufrag:");
        String mid = attribute(sdp, "a=mid:");
        if (mid == null || ufrag == null || ufrag.equals(gatheredUfrag)) {
            return;
        }
        gatheredUfrag = ufrag;
        long start = System.nanoTime();
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        int port = 49152 + RANDOM.nextInt(16000);
        String tail = " generation 0 ufrag " + ufrag + " network-id 1";
        candidate(mid, "1 1 udp 2122260223 127.0.0.1 " + port + " typ host" + tail, 0);
        int foundation = 2;
        for (IceServer server : config.iceServers) {
            int colon = server.url.indexOf(':');
            String scheme = server.url.substring(0, Math.max(colon, 0)).toLowerCase();
            boolean turn = scheme.startsWith("turn");
            if (turn || scheme.startsWith("stun")) {
                String rest = server.url.substring(colon + 1).replaceFirst("^//", "").replaceFirst("\\?.*", "");
                String host = rest.startsWith("[") ? rest.substring(1, rest.indexOf(']')) : rest.replaceFirst(":\\d+$", "");
                // A srflx candidate here takes the STUN server's host as its address and reuses
                // the host port; in WebRTC it carries the public address and port that the STUN
                // server saw.
                candidate(mid, foundation++ + " 1 udp " + (turn ? "41885439 " : "1686052607 ") + host + " "
                                + (turn ? 49152 + RANDOM.nextInt(16000) : port) + " typ " + (turn ? "relay" : "srflx")
                                + " raddr 127.0.0.1 rport " + port + tail,
                        turn ? (int) ((System.nanoTime() - start) / 1000000) : 0);
            }
        }
        if (config.continualGatheringPolicy == null && signalingState != SignalingState.CLOSED) {
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        }
    }

    private void candidate(String mid, String fields, int rttToTurnMs) {
        if (signalingState != SignalingState.CLOSED) {
            IceCandidate candidate = new IceCandidate(mid, 0, "candidate:" + fields);
            candidate.networkType = "loopback";
            candidate.rttToTurnMs = rttToTurnMs;
            observer.onIceCandidate(candidate);
        }
    }

    private void negotiated() {
        // ICE connects without remote candidates or any connectivity check; in WebRTC, CHECKING
        // only turns to CONNECTED once a candidate pair succeeds.
        if (iceConnectionState == IceConnectionState.NEW) {
            for (IceConnectionState state : new IceConnectionState[]{IceConnectionState.CHECKING, IceConnectionState.CONNECTED}) {
                iceConnectionState = state;
                observer.onIceConnectionChange(state);
            }
            connectedNanos = System.nanoTime();
        }
        if (remoteDescription.description.contains("m=application")) {
            for (DataChannel channel : dataChannels) {
                channel.changeState(DataChannel.State.OPEN);
            }
        }
    }

    /** Streams and tracks of the audio/video sections: "a=ssrc:<n> msid:<stream> <track>" and "a=msid:<stream> <track>". */
    private void updateRemoteStreams(String sdp) {
        Map<String, MediaStream> streams = new LinkedHashMap<>();
        Map<String, String[]> tracks = new LinkedHashMap<>();
        String kind = "";
        for (String line : sdp.split("\r?\n")) {
            String[] f = line.split(" ");
            String ssrc = null;
            String streamId;
            String trackId;
            if (line.startsWith("m=")) {
                kind = f[0].substring(2);
                continue;
            } else if (line.startsWith("a=ssrc:") && f.length > 2 && f[1].startsWith("msid:")) {
                ssrc = f[0].substring(7);
                streamId = f[1].substring(5);
                trackId = f[2];
            } else if (line.startsWith("a=msid:") && f.length > 1) {
                streamId = f[0].substring(7);
                trackId = f[1];
            } else {
                continue;
            }
            boolean audio = kind.equals("audio");
            if (!audio && !kind.equals("video")) {
                continue;
            }
            MediaStream stream = streams.computeIfAbsent(streamId, id -> remoteStreams.getOrDefault(id, new MediaStream(id)));
            boolean known = false;
            for (MediaStreamTrack track : audio ? stream.audioTracks : stream.videoTracks) {
                known |= track.id().equals(trackId);
            }
            if (!known && audio) {
                stream.addTrack(new AudioTrack(trackId));
            } else if (!known) {
                stream.addTrack(new VideoTrack(trackId));
            }
            if (ssrc != null && tracks.putIfAbsent(kind + " " + trackId, new String[]{kind, trackId, ssrc}) == null) {
                received.putIfAbsent(ssrc, new long[]{0, System.nanoTime()});
            }
        }
        for (Map.Entry<String, MediaStream> old : remoteStreams.entrySet()) {
            if (!streams.containsKey(old.getKey())) {
                observer.onRemoveStream(old.getValue());
            }
        }
        for (Map.Entry<String, MediaStream> now : streams.entrySet()) {
            if (!remoteStreams.containsKey(now.getKey())) {
                observer.onAddStream(now.getValue());
            }
        }
        remoteStreams.clear();
        remoteStreams.putAll(streams);
        remoteTracks = tracks;
    }

    private static String attribute(String sdp, String prefix) {
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith(prefix)) {
                return line.substring(prefix.length()).trim();
            }
        }
        return null;
    }

    /** Adds rate bytes per second of connected time since the last update; returns what was added. */
    private long grow(long[] counter, long rate, long now) {
        // Bytes come from elapsed time, not from media: 1.5 s after connecting, a video sender
        // with two active layers gains 40000 x 2 x 1.5 = 120000 bytes; WebRTC counts the bytes
        // actually carried.
        long from = Math.max(counter[1], connectedNanos);
        long added = now > from ? rate * (now - from) / 1000000000L : 0;
        counter[0] += added;
        counter[1] = now;
        return added;
    }

    private static StatsReport ssrcReport(String ssrc, String kind, String trackId, String direction, long bytes, double timestamp) {
        boolean video = "video".equals(kind);
        // Packet counts are bytes divided by a fixed size, 1000 for video and 80 for audio, so
        // 40000 bytes give 40 packets. The codec is always H264 or opus, even where VP8 was
        // negotiated; WebRTC reports real packets and the codec in use.
        return new StatsReport("ssrc_" + ssrc + ("Sent".equals(direction) ? "_send" : "_recv"), "ssrc", timestamp, new StatsReport.Value[]{
                new StatsReport.Value("ssrc", ssrc),
                new StatsReport.Value("mediaType", kind),
                new StatsReport.Value("googTrackId", trackId),
                new StatsReport.Value("bytes" + direction, String.valueOf(bytes)),
                new StatsReport.Value("packets" + direction, String.valueOf(bytes / (video ? 1000 : 80))),
                new StatsReport.Value("googCodecName", video ? "H264" : "opus")});
    }

    private static String token(int length) {
        StringBuilder s = new StringBuilder();
        while (s.length() < length) {
            s.append(Integer.toString(RANDOM.nextInt(36), 36));
        }
        return s.toString();
    }
}
