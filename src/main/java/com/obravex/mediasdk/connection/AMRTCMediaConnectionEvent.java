/*
 * Kinds of connection-level events. Declaration order fixes each value's ordinal, so adding a
 * value in the middle shifts ordinal() for every value after it.
 */
package com.obravex.mediasdk.connection;

public enum AMRTCMediaConnectionEvent {
    AMRTCMediaConnectionEventConnected,
    AMRTCMediaConnectionEventAnswer,
    AMRTCMediaConnectionEventDisconnected,
    AMRTCMediaConnectionEventMediaNegotiationSuccess,
    AMRTCMediaConnectionEventMediaNegotiationFailed,
    AMRTCMediaConnectionEventDataChannelConnected,
    AMRTCMediaConnectionEventDataChannelConnectedFailed,
    AMRTCMediaConnectionSignalingChannelStateOpen,
    AMRTCMediaConnectionSignalingChannelStateClose
}
