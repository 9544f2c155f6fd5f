/*
 * Adapts WebRTC's SurfaceViewRenderer to the SDK view contract. Frames, drawing and release stay
 * with the WebRTC base class. This subclass records whether release has run and keeps an
 * auto-release setting. It also converts the SDK scaling modes into WebRTC ones before passing
 * them to the inherited setters.
 */
package com.obravex.mediasdk.render;

import android.content.Context;
import android.util.AttributeSet;

import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

public class AMRTCSurfaceRenderView extends SurfaceViewRenderer implements AMRTCRenderView{
    /**
     * Flips to true once release() runs and never goes back, so isReleased keeps reporting it from
     * then on.
     */
    private boolean isReleased = false;
    private boolean autoRelease = true;

    public AMRTCSurfaceRenderView(Context context) {
        super(context);
    }

    public AMRTCSurfaceRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void release() {
        // Set before delegating, so the flag already reads true while the base class tears down.
        isReleased = true;
        super.release();
    }

    @Override
    public boolean isReleased() {
        return isReleased;
    }

    @Override
    public boolean isAutoRelease() {
        return autoRelease;
    }
    @Override
    public void setAutoRelease(boolean autoRelease) {
        this.autoRelease = autoRelease;
    }

    @Override
    public void setScalingType(AMRTCRenderEvents.AMRTCScalingType scalingType) {
        this.setScalingType(mapperScalingType(scalingType));
    }

    @Override
    public void setScalingType(AMRTCRenderEvents.AMRTCScalingType scalingTypeMatchOrientation, AMRTCRenderEvents.AMRTCScalingType scalingTypeMismatchOrientation) {
        this.setScalingType(mapperScalingType(scalingTypeMatchOrientation), mapperScalingType(scalingTypeMismatchOrientation));
    }

    /**
     * FIT and FILL map to their WebRTC counterparts; anything else, including null, becomes
     * BALANCED.
     */
    private RendererCommon.ScalingType mapperScalingType(AMRTCRenderEvents.AMRTCScalingType scalingType) {
        if(scalingType == AMRTCRenderEvents.AMRTCScalingType.SCALE_ASPECT_FIT) {
            return RendererCommon.ScalingType.SCALE_ASPECT_FIT;
        }else if(scalingType == AMRTCRenderEvents.AMRTCScalingType.SCALE_ASPECT_FILL) {
            return RendererCommon.ScalingType.SCALE_ASPECT_FILL;
        }else{
           return  RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
        }
    }
}
