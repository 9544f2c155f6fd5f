// Stand-in for the WebRTC engine (org.webrtc, a native library): plain Java, no native code.
package org.webrtc;

public class Logging {
    public enum Severity { LS_INFO }
}
