package com.obravex.mediasdk.render;

import org.webrtc.EglBase;

/**
 * The EGL context the app shares between the media factory and its render views.
 */
public class AMRTCEglBase {
    private final EglBase mEglBase = EglBase.create();

    public EglBase getWebrtcEglBase() {
        return mEglBase;
    }
}
