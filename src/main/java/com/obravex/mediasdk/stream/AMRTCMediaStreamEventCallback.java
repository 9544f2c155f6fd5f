/*
 * Receives two things: stream state changes, paired with the stream they concern, and camera
 * capturer events as CameraEvent values.
 */
package com.obravex.mediasdk.stream;

public interface AMRTCMediaStreamEventCallback {
    void onMediaStreamChange(AMRTCMediaStream stream, AMRTCMediaStreamState state);

    void onCameraEvent(CameraEvent event);

    /**
     * One value per camera capturer event.
     */
    enum CameraEvent {
        CameraError,
        CameraDisconnected,
        CameraFreezed,
        CameraOpening,
        FirstFrameAvailable,
        CameraClosed
    }
}
