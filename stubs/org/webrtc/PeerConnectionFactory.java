// Stand-in for the WebRTC engine (org.webrtc, a native library): plain Java, no native code.
package org.webrtc;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.webrtc.audio.AudioDeviceModule;

/** Builds at once, loading nothing; initialize() must come first, as in WebRTC. */
public class PeerConnectionFactory {
    private static volatile boolean initialized;
    /** Engine-wide integer settings (key 1: users online). */
    static final Map<Integer, Integer> CONFIG_VARS = new ConcurrentHashMap<>();
    static volatile Object accumulatedLoggable;

    private PeerConnectionFactory() {
    }

    /**
     * The options are ignored: only the flag checked by createPeerConnectionFactory is set,
     * whereas WebRTC loads its native library and applies the field trials here.
     */
    public static void initialize(InitializationOptions options) {
        initialized = true;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static void shutdownInternalTracer() {
    }

    public static String getSdkVersion() {
        return "125-stand-in";
    }

    /** Native log lines would be collected for the loggable, up to maxBytes; the stand-in logs none. */
    public static void startAccumulatedLoggable(Object loggable, int maxBytes) {
        accumulatedLoggable = loggable;
    }

    public static void stopAccumulatedLoggable() {
        accumulatedLoggable = null;
    }

    public static void setConfigVar(int key, int value) {
        CONFIG_VARS.put(key, value);
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, MediaConstraints constraints,
                                               PeerConnection.Observer observer) {
        return new PeerConnection(rtcConfig, observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        // The source is ignored, so the track is not tied to it, unlike WebRTC, where the new
        // track carries the given source's audio.
        return new AudioTrack(id);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        return new VideoSource();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        VideoTrack track = new VideoTrack(id);
        source.tracks.add(track);
        return track;
    }

    /**
     * WebRTC starts writing an echo-canceller dump to the descriptor here; this stub writes
     * nothing.
     */
    public void startAecDump(int fileDescriptor, int fileSizeLimitBytes) {
    }

    public void stopAecDump() {
    }

    public void setVideoHwAccelerationOptions(EglBase.Context localEglContext, EglBase.Context remoteEglContext) {
    }

    public void dispose() {
    }

    public static class InitializationOptions {
        private InitializationOptions() {
        }

        public static Builder builder(Context context) {
            return new Builder();
        }

        public static class Builder {
            public Builder setFieldTrials(String fieldTrials) {
                return this;
            }

            public Builder setEnableInternalTracer(boolean enable) {
                return this;
            }

            public Builder setEnableVideoHwAcceleration(boolean enable) {
                return this;
            }

            public Builder setMediaConfigs(String mediaConfigs) {
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    public static class Options {
        public int networkIgnoreMask;
        public boolean disableNetworkMonitor;
    }

    public static class Builder {
        private Builder() {
        }

        public Builder setOptions(Options options) {
            return this;
        }

        public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) {
            return this;
        }

        public Builder setVideoDecoderFactory(VideoDecoderFactory factory) {
            return this;
        }

        public Builder setVideoEncoderFactory(VideoEncoderFactory factory) {
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) {
                throw new IllegalStateException("PeerConnectionFactory.initialize was not called");
            }
            return new PeerConnectionFactory();
        }
    }
}
