package com.obravex.mediasdk.connection;

import java.util.List;

public interface AMRTCDetectCompletionHandler {
    /**
     * @return true when the detector may release itself
     */
    boolean onDetectComplete(List<AMRTCDetectPublicInfo> publicInfos, List<AMRTCDetectRelayInfo> relayInfos, String localIp);
}
