package com.obravex.mediasdk.device;

import android.content.Context;

import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;

/**
 * 设备查询
 */
public class AMRTCMediaDeviceManager {

    /**
     * Whether the camera at this position of the enumerator's list faces back; -1 or an index out
     * of range gives false.
     */
    public static boolean isBackCamera(Context context, int cameraIndex) {
        CameraEnumerator enumerator = Camera2Enumerator.isSupported(context) ?
                new Camera2Enumerator(context) : new Camera1Enumerator(true);
        String[] names = enumerator.getDeviceNames();
        if (names == null || cameraIndex < 0 || cameraIndex >= names.length) {
            return false;
        }
        return enumerator.isBackFacing(names[cameraIndex]);
    }
}
