/*
 * Receives each AMRTCStats sample the collector delivers, one call per sample.
 */
package com.obravex.mediasdk.connection;

public interface AMRTCStatsCollectorCallback {
    void onStatsDelivered(AMRTCStats stats);
}
