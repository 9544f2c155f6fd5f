// Stand-in for the WebRTC engine (org.webrtc, a native library): plain Java, no native code.
package org.webrtc;

import android.content.Context;

/** A beauty filter between a capturer and its video source; the stand-in passes the blank frames on unchanged. */
public class RTCBeautify implements VideoCapturer.CapturerObserver {
    private final VideoCapturer.CapturerObserver downstream;
    private volatile boolean enabled = true;

    public RTCBeautify(Context context, VideoCapturer.CapturerObserver downstream) {
        this.downstream = downstream;
    }

    @Override
    public void onFrameCaptured(VideoFrame frame) {
        downstream.onFrameCaptured(frame);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void dispose() {
        enabled = false;
    }
}
