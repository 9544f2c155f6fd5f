/*
 * Pairs an action string with the stream it applies to. toString gives the action and the stream
 * id joined by a space, for example "publish abc"; with no stream it gives "unPublish null".
 */
package com.obravex.mediasdk.connection;

import com.obravex.mediasdk.stream.AMRTCMediaStream;

/**
 * A stream action ("publish", "unPublish", "subscribe", "unSubscribe") waiting for STABLE.
 */
public class AMRTCMediaStreamAction {
    public final String mediaAction;
    public final AMRTCMediaStream mediaStream;

    public AMRTCMediaStreamAction(String mediaAction, AMRTCMediaStream mediaStream) {
        this.mediaAction = mediaAction;
        this.mediaStream = mediaStream;
    }

    @Override
    public String toString() {
        return mediaAction + " " + (mediaStream == null ? null : mediaStream.getStreamId());
    }
}
