// Stand-in for the WebRTC engine (org.webrtc, a native library): plain Java, no native code.
package org.webrtc;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

/**
 * The stand-in device has two cameras: "0" faces back, "1" faces front. A capturer reports
 * onCameraOpening and onFirstFrameAvailable when capture starts (or it switches camera) and
 * onCameraClosed when capture stops. While capturing it hands blank frames of the asked size to its
 * observer, one per frame interval.
 */
public interface CameraEnumerator {
    default String[] getDeviceNames() {
        return new String[]{"0", "1"};
    }

    default boolean isFrontFacing(String deviceName) {
        return "1".equals(deviceName);
    }

    default boolean isBackFacing(String deviceName) {
        return "0".equals(deviceName);
    }

    default CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        final CameraEnumerator enumerator = this;
        final List<String> names = Arrays.asList(getDeviceNames());
        if (!names.contains(deviceName)) {
            return null;
        }
        return new CameraVideoCapturer() {
            private volatile String camera = deviceName;
            private volatile VideoCapturer.CapturerObserver observer;
            private volatile Thread frameThread;

            @Override
            public void initialize(SurfaceTextureHelper helper, Context context, VideoCapturer.CapturerObserver observer) {
                // The helper and context are ignored because frames are made here; WebRTC's
                // capturer receives camera frames through the SurfaceTextureHelper.
                this.observer = observer;
            }

            @Override
            public synchronized void startCapture(int width, int height, int framerate) {
                if (frameThread == null) {
                    Thread thread = new Thread(() -> {
                        while (frameThread == Thread.currentThread()) {
                            VideoCapturer.CapturerObserver target = observer;
                            if (target != null) {
                                target.onFrameCaptured(new VideoFrame(width, height, 0));
                            }
                            try {
                                // At framerate 30 this waits 33 ms between frames; a framerate of
                                // 0 or less is treated as 1, giving one frame a second.
                                Thread.sleep(1000 / Math.max(1, framerate));
                            } catch (InterruptedException e) {
                                return;
                            }
                        }
                    }, "camera frames");
                    thread.setDaemon(true);
                    frameThread = thread;
                    opened();
                    thread.start();
                }
            }

            private void opened() {
                if (eventsHandler != null) {
                    eventsHandler.onCameraOpening(camera);
                    // onFirstFrameAvailable fires on opening, before any frame is delivered;
                    // WebRTC's capturer reports it when the first camera frame arrives.
                    eventsHandler.onFirstFrameAvailable();
                }
            }

            @Override
            public synchronized void stopCapture() {
                if (frameThread != null) {
                    frameThread.interrupt();
                    frameThread = null;
                    if (eventsHandler != null) {
                        eventsHandler.onCameraClosed();
                    }
                }
            }

            @Override
            public void dispose() {
                stopCapture();
            }

            @Override
            public boolean isScreencast() {
                return false;
            }

            @Override
            public void switchCamera(CameraSwitchHandler handler) {
                switchCamera(names.size() < 2 ? null : names.get((names.indexOf(camera) + 1) % names.size()), handler);
            }

            @Override
            public synchronized void switchCamera(String cameraName, CameraSwitchHandler handler) {
                String error = cameraName == null ? "No camera to switch to."
                        : !names.contains(cameraName) ? "Unknown camera " + cameraName
                        : frameThread == null ? "Camera is not running." : null;
                if (error == null) {
                    camera = cameraName;
                    opened();
                }
                if (handler != null) {
                    if (error == null) {
                        handler.onCameraSwitchDone(enumerator.isFrontFacing(cameraName), cameraName);
                    } else {
                        handler.onCameraSwitchError(error);
                    }
                }
            }

            @Override
            public String getCameraName() {
                return camera;
            }
        };
    }
}
