/*
 * Defines the contract an SDK video view meets: it receives frames as a WebRTC VideoSink and adds
 * release, frame-rate reduction, pause, mirroring and scaling controls. Scaling is expressed with
 * the SDK enum, so each implementation maps it to its own renderer's modes.
 */
package com.obravex.mediasdk.render;

import org.webrtc.VideoSink;

public interface AMRTCRenderView extends VideoSink {
    /** 释放 */
    void release();
    /** 设置减帧率，fps需要被减到多少 */
    void setFpsReduction(float fps);
    /** 关闭减帧率 */
    void disableFpsReduction();
    /** 暂停视图渲染 */
    void pauseVideo();
    /** 返回视图是否已经被回收 */
    boolean isReleased();
    /** 设置缩放模式 */
    void setScalingType(AMRTCRenderEvents.AMRTCScalingType scalingType);
    /** 设置缩放模式 */
    void setScalingType(AMRTCRenderEvents.AMRTCScalingType scalingTypeMatchOrientation, AMRTCRenderEvents.AMRTCScalingType scalingTypeMismatchOrientation);
    /** 设置是否镜像 */
    void setMirror(boolean mirror);
    /** 设置是否自动释放 */
    void setAutoRelease(boolean autoRelease);
    /** 返回是否自动释放 */
    boolean isAutoRelease();
}
