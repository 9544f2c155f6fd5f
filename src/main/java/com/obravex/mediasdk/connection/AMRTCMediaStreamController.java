/*
 * Asked once per stream id whether that stream's video should be disabled.
 */
package com.obravex.mediasdk.connection;

public interface AMRTCMediaStreamController {
    boolean shouldDisableVideo(String streamId);
}
