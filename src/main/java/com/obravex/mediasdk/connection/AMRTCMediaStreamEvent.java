/*
 * Kinds of stream-level events: remote streams added or removed, subscribed or unsubscribed,
 * received or not received, plus network grade and weak-network notices.
 */
package com.obravex.mediasdk.connection;

public enum AMRTCMediaStreamEvent {
    AMRTCMediaConnectionEventRemoteStreamAdded,
    AMRTCMediaConnectionEventRemoteStreamRemoved,
    AMRTCMediaConnectionEventRemoteStreamSubscribed,
    AMRTCMediaConnectionEventRemoteStreamUnSubscribed,
    AMRTCMediaConnectionEventRemoteStreamReceive,
    AMRTCMediaConnectionEventRemoteStreamNotReceive,
    AMRTCMediaConnectionEventNetGrade,
    AMRTCMediaConnectionEventNetWeak
}
