// Stand-in for the WebRTC engine (org.webrtc, a native library): plain Java, no native code.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Passes each captured frame to the sinks of the tracks made from it. */
public class VideoSource {
    final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private final VideoCapturer.CapturerObserver capturerObserver = frame -> {
        for (VideoTrack track : tracks) {
            for (VideoSink sink : track.sinks) {
                sink.onFrame(frame);
            }
        }
    };

    VideoSource() {
    }

    public VideoCapturer.CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    /** Frames would be scaled/dropped to this format; the stand-in passes them on as captured. */
    public void adaptOutputFormat(int width, int height, int fps) {
    }

    public void dispose() {
        tracks.clear();
    }
}
