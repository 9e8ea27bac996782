// Stand-in for the WebRTC Android library, which can't load here.
// Callback interface for statistics reports.
package org.webrtc;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
