// Stand-in for the WebRTC engine (org.webrtc, a native library): plain Java, no native code.
package org.webrtc;

import java.util.List;
import java.util.Random;

/** Sends one local track; keeps its SSRCs (primary, and RTX for video) and its byte counter. */
public class RtpSender {
    private static final Random RANDOM = new Random();
    final String streamId;
    final long ssrc = newSsrc();
    final long rtxSsrc = newSsrc();
    private volatile MediaStreamTrack track;
    private final boolean[] active;
    /** Bytes sent, and System.nanoTime() of the last update. */
    final long[] sent = {0, System.nanoTime()};

    RtpSender(String streamId, MediaStreamTrack track) {
        this.streamId = streamId;
        this.track = track;
        active = "video".equals(track.kind()) ? new boolean[]{true, true} : new boolean[]{true};
    }

    static long newSsrc() {
        return 1000000000L + RANDOM.nextInt(Integer.MAX_VALUE);
    }

    public MediaStreamTrack track() {
        return track;
    }

    public boolean setTrack(MediaStreamTrack track, boolean takeOwnership) {
        this.track = track;
        return true;
    }

    public synchronized RtpParameters getParameters() {
        RtpParameters parameters = new RtpParameters();
        for (boolean on : active) {
            RtpParameters.Encoding encoding = new RtpParameters.Encoding();
            encoding.active = on;
            parameters.encodings.add(encoding);
        }
        return parameters;
    }

    public synchronized boolean setParameters(RtpParameters parameters) {
        List<RtpParameters.Encoding> encodings = parameters.encodings;
        for (int i = 0; i < active.length && i < encodings.size(); i++) {
            active[i] = encodings.get(i).active;
        }
        return true;
    }

    /** Active layers: media flows only while the track is enabled and at least one is active. */
    synchronized int activeLayers() {
        int n = 0;
        for (boolean on : active) {
            n += on ? 1 : 0;
        }
        return track != null && track.enabled() ? n : 0;
    }
}
