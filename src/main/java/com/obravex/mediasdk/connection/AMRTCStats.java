/*
 * Three final collections, created empty for each instance and filled by the caller through these
 * references; AMRTCStatsCollectorCallback.onStatsDelivered receives the filled sample.
 */
package com.obravex.mediasdk.connection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One stats sample sorted by media kind.
 */
public class AMRTCStats {
    public final List<Map<String, Object>> audioStats = new ArrayList<>();
    public final List<Map<String, Object>> videoStats = new ArrayList<>();
    public final Map<String, Object> videoBwe = new HashMap<>();
}
