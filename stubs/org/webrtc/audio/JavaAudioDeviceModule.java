// Stand-in for the WebRTC engine (org.webrtc, a native library): plain Java, no native code.
package org.webrtc.audio;

import android.content.Context;

/** The stand-in plays and records nothing; it keeps the speaker mute setting. */
public class JavaAudioDeviceModule implements AudioDeviceModule {
    volatile boolean speakerMute;

    private JavaAudioDeviceModule() {
    }

    public static Builder builder(Context context) {
        return new Builder();
    }

    @Override
    public void setSpeakerMute(boolean mute) {
        speakerMute = mute;
    }

    @Override
    public void release() {
    }

    public static class Builder {
        public Builder setUseHardwareAcousticEchoCanceler(boolean use) {
            return this;
        }

        public Builder setUseHardwareNoiseSuppressor(boolean use) {
            return this;
        }

        public Builder setAudioRecordErrorCallback(Object callback) {
            return this;
        }

        public Builder setAudioTrackErrorCallback(Object callback) {
            return this;
        }

        public Builder setUseStereoInput(boolean use) {
            return this;
        }

        public Builder setUseStereoOutput(boolean use) {
            return this;
        }

        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule();
        }
    }
}
