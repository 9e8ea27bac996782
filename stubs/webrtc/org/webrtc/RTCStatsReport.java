// Stand-in for the WebRTC Android library, which can't load here.
// Holds a timestamped map of statistics objects by id.
package org.webrtc;

import java.util.Map;

public class RTCStatsReport {
    private final long timestampUs;
    private final Map<String, RTCStats> statsMap;

    RTCStatsReport(long timestampUs, Map<String, RTCStats> statsMap) {
        this.timestampUs = timestampUs;
        this.statsMap = statsMap;
    }

    public Map<String, RTCStats> getStatsMap() { return statsMap; }
    public long getTimestampUs() { return timestampUs; }
}
