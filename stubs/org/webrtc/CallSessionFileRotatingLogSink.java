// Stand-in for the WebRTC engine (org.webrtc, a native library): plain Java, no native code.
package org.webrtc;

/** The stand-in engine writes no log lines, so the sink only holds its settings. */
public class CallSessionFileRotatingLogSink {
    public CallSessionFileRotatingLogSink(String dirPath, int maxFileSize, Logging.Severity severity, boolean enable) {
    }

    public void dispose() {
    }
}
