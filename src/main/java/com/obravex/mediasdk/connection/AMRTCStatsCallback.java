/*
 * Receives the result of a stats request: a success flag and the reports array.
 */
package com.obravex.mediasdk.connection;

public interface AMRTCStatsCallback {
    void onCompleted(boolean success, AMRTCStatsReport[] reports);
}
