// Stand-in for the WebRTC engine (org.webrtc, a native library): plain Java, no native code.
package org.webrtc;

public class VideoSource {
    private final VideoCapturer.CapturerObserver capturerObserver = new VideoCapturer.CapturerObserver() {
    };

    VideoSource() {
    }

    public VideoCapturer.CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    /** Frames would be scaled/dropped to this format; the stand-in captures none. */
    public void adaptOutputFormat(int width, int height, int fps) {
    }

    public void dispose() {
    }
}
