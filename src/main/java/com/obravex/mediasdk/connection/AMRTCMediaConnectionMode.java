/*
 * Two values that set whether a media connection runs as client or as server.
 */
package com.obravex.mediasdk.connection;

public enum AMRTCMediaConnectionMode {
    AMRTCMediaConnectionModeClient,
    AMRTCMediaConnectionModeServer
}
