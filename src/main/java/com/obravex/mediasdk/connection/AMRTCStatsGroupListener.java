/*
 * Receives one group of stats, serialized as a single JSON string.
 */
package com.obravex.mediasdk.connection;

public interface AMRTCStatsGroupListener {
    void onGetStatsGroup(String json);
}
