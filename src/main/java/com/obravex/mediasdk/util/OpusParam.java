/*
 * A mutable holder of Opus options. Until set, the ints are 0 and the booleans are false.
 */
package com.obravex.mediasdk.util;

/**
 * Opus fmtp options written by ALSdpUtils.al_sdpByModifyOpusParam.
 */
public class OpusParam {
    public int maxAverageBitrate;
    public int maxPlaybackRate;
    public int minPtime;
    public int aaFec;
    public boolean stereo;
    public boolean useInbandFec;
    public boolean useDtx;
    public boolean nack;
}
