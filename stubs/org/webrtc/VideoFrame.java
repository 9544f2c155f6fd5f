// Stand-in for the WebRTC engine (org.webrtc, a native library): plain Java, no native code.
package org.webrtc;

/** A captured picture; the stand-in captures none. */
public class VideoFrame {
}
