// Stand-in for the WebRTC engine (org.webrtc, a native library): plain Java, no native code.
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
    interface CameraEventsHandler {
        void onCameraError(String errorDescription);

        void onCameraDisconnected();

        void onCameraFreezed(String errorDescription);

        void onCameraOpening(String cameraName);

        void onFirstFrameAvailable();

        void onCameraClosed();
    }

    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera, String cameraName);

        void onCameraSwitchError(String errorDescription);
    }

    /** Switches to the next camera of the enumerator's list. */
    void switchCamera(CameraSwitchHandler switchEventsHandler);

    void switchCamera(String cameraName, CameraSwitchHandler switchEventsHandler);

    String getCameraName();
}
