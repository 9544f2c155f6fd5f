/*
 * Transport lifecycle: new, open, registered or failed to register, then closed.
 */
package com.obravex.mediasdk.transport;

public enum AMRTCMediaTransportState {
    kAMRTCMediaTransportStateNew,
    kAMRTCMediaTransportStateOpen,
    kAMRTCMediaTransportStateRegistered,
    kAMRTCMediaTransportStateRegisteredFailed,
    kAMRTCMediaTransportStateClose
}
