/*
 * Declares render-event callbacks on top of WebRTC's renderer events, plus the SDK's three scaling
 * modes.
 */
package com.obravex.mediasdk.render;

import org.webrtc.RendererCommon;

public interface AMRTCRenderEvents extends RendererCommon.RendererEvents {
    enum AMRTCScalingType{
        SCALE_ASPECT_FIT,

        SCALE_ASPECT_FILL,

        SCALE_ASPECT_BALANCED,
    }
}
