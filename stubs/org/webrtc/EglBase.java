// Stand-in for the WebRTC engine (org.webrtc, a native library): plain Java, no native code.
package org.webrtc;

/** Holds an EGL context in WebRTC; the stand-in draws nothing, so its context is a plain token. */
public class EglBase {
    public static final int[] CONFIG_PLAIN = {};

    private final Context context = new Context() {
    };

    public interface Context {
    }

    EglBase() {
    }

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }
}
