// Stand-in for the WebRTC engine (org.webrtc, a native library): plain Java, no native code.
package org.webrtc.audio;

public interface AudioDeviceModule {
    void setSpeakerMute(boolean mute);

    void release();
}
