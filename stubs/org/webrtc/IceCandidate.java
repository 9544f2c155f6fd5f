// Stand-in for the WebRTC engine (org.webrtc, a native library): plain Java, no native code.
package org.webrtc;

public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    /** "candidate:<foundation> <component> udp <priority> <address> <port> typ host|srflx|relay ...". */
    public final String sdp;
    /** Kind of network the candidate was gathered on ("loopback" in the stand-in). */
    public String networkType;
    /** Milliseconds it took to obtain a relay candidate from its TURN server; 0 for other candidates. */
    public int rttToTurnMs;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }
}
