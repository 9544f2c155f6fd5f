// Stand-in for the WebRTC engine (org.webrtc, a native library): plain Java, no native code.
package org.webrtc;

/** Media settings of the engine; the stand-in keeps their defaults (off / 0). */
public class MediaConfigureParamters {
    public static int getConfigVideoWidth() {
        return 0;
    }

    public static int getConfigVideoHeight() {
        return 0;
    }

    public static int getConfigVideoFps() {
        return 0;
    }

    public static boolean webrtcSlsLogEnabled() {
        return false;
    }

    public static int webrtcSlsLogMaxBytes() {
        return 0;
    }

    public static boolean hardwareDecoder264Enabled() {
        return false;
    }

    public static boolean hardwareEncode264Enabled() {
        return false;
    }
}
