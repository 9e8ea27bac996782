package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.milatro.call.MilatroCall2;
import com.milatro.video.MilatroVideoTrack;

import java.math.BigInteger;
import java.util.Map;
import java.util.TimerTask;

import org.webrtc.PeerConnection;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;

/**
 * Periodic check of a call's inbound audio and network. It may raise republishNeeded and, while
 * the client is connected, calls republishLocalVideo().
 */
public final class CallStatsMonitor extends TimerTask {

    public final MilatroCall2 call;

    public CallStatsMonitor(MilatroCall2 call) {
        this.call = call;
    }

    @Override
    public final void run() {
        MilatroVideoTrack track = call.remoteVideoTrack;
        if (track != null) {
            PeerConnection peerConnection = track.peerConnection;
            if (peerConnection != null) {
                // Stats arrive asynchronously in onStatsReport.
                peerConnection.getStats(this::onStatsReport);
            }
        } else {
            // The flag is raised unless the client is connected and the network is up and unchanged
            boolean raiseFlag = true;
            if (call.client.isConnected()) {
                // Network switch
                ConnectivityManager connectivityManager = (ConnectivityManager) call.context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
                    raiseFlag = false;
                } else {
                    String userId = call.client.userId;
                    // An unchanged userId leaves the flag down. A new value is stored in clientUserId and raises
                    // it.
                    if (call.clientUserId.equals(userId)) {
                        raiseFlag = false;
                    } else {
                        call.clientUserId = userId;
                    }
                }
            }
            // While ending is set, this task never raises republishNeeded.
            if (raiseFlag && !call.ending) {
                call.republishNeeded = true;
            }

            if (call.republishNeeded && call.client.isConnected()) {
                call.republishLocalVideo();
            }
        }
    }

    public final void onStatsReport(RTCStatsReport report) {
        if (report.getStatsMap() == null) {
            return;
        }
        Map<String, RTCStats> statsMap = report.getStatsMap();
        // If several inbound audio streams exist, only the last one seen counts. intValue keeps
        // the low 32 bits, so very large counts wrap.
        int bytesReceived = 0;
        for (Map.Entry<String, RTCStats> entry : statsMap.entrySet()) {
            Map<String, Object> members = entry.getValue().getMembers();
            if (entry.getValue().getType().equals("inbound-rtp") && members.containsKey("kind")) {
                String kind = (String) members.get("kind");
                if (kind != null && kind.equals("audio")) {
                    BigInteger receivedBigInt = (BigInteger) members.get("bytesReceived");
                    if (receivedBigInt != null) {
                        bytesReceived = receivedBigInt.intValue();
                    } else {
                        bytesReceived = 0;
                    }
                }
            }
        }
        // Seconds with millisecond precision.
        double currentTimeSecond = System.currentTimeMillis() / 1000.0d;
        if (call.lastStatsTimeSeconds != 0.0d) {
            // Bit rate is the byte delta over elapsed seconds. For example, 16000 new bytes in 2 s
            // gives 64000 bit/s. It is skipped on the first report, while lastStatsTimeSeconds is
            // still 0.
            call.audioBitrate = (long) ((bytesReceived - call.lastAudioBytesReceived) * 8L / (currentTimeSecond - call.lastStatsTimeSeconds));
        }
        call.lastStatsTimeSeconds = currentTimeSecond;
        call.lastAudioBytesReceived = bytesReceived;
        // A zero rate counts zeroRateReportCount up only while the client is disconnected, and more
        // than 10 such reports raise republishNeeded. Any nonzero rate resets zeroRateReportCount
        // and clears it.
        if (call.audioBitrate == 0) {
            if (!call.client.isConnected()) {
                call.zeroRateReportCount += 1;
            }
            if (call.zeroRateReportCount > 10 && !call.ending) {
                call.republishNeeded = true;
            }
        } else {
            call.zeroRateReportCount = 0;
            call.republishNeeded = false;
        }
        ConnectivityManager connectivityManagerObj = (ConnectivityManager) call.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManagerObj.getActiveNetworkInfo();
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            String currentClientUserId = call.client.userId;
            // A change in the client's userId also raises republishNeeded unless ending is set.
            if (!call.clientUserId.equals(currentClientUserId)) {
                call.clientUserId = currentClientUserId;
                if (!call.ending) {
                    call.republishNeeded = true;
                }
            }
        }
        if (call.republishNeeded && call.client.isConnected()) {
            call.republishLocalVideo();
        }
    }
}
