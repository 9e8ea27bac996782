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
 * Periodic check of a call's inbound audio and network. It may raise K and, while the client is
 * connected, calls e().
 */
public final class CallStatsMonitor extends TimerTask {

    public final MilatroCall2 call;

    public CallStatsMonitor(MilatroCall2 call) {
        this.call = call;
    }

    @Override
    public final void run() {
        MilatroVideoTrack track = call.y;
        if (track != null) {
            PeerConnection peerConnection = track.p;
            if (peerConnection != null) {
                // Stats arrive asynchronously in onStatsReport.
                peerConnection.getStats(this::onStatsReport);
            }
        } else {
            // The flag is raised unless the client is connected and the network is up and unchanged
            boolean raiseFlag = true;
            if (call.u.isConnected()) {
                // Network switch
                ConnectivityManager connectivityManager = (ConnectivityManager) call.t.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
                    raiseFlag = false;
                } else {
                    String userId = call.u.w;
                    // An unchanged w leaves the flag down. A new value is stored in M and raises
                    // it.
                    if (call.M.equals(userId)) {
                        raiseFlag = false;
                    } else {
                        call.M = userId;
                    }
                }
            }
            // While L is set, this task never raises K.
            if (raiseFlag && !call.L) {
                call.K = true;
            }

            if (call.K && call.u.isConnected()) {
                call.e();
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
        double currentTimeSecond = (double) ((long) System.currentTimeMillis()) / 1000.0d;
        if (call.H != 0.0d) {
            // Bit rate is the byte delta over elapsed seconds. For example, 16000 new bytes in 2 s
            // gives 64000 bit/s. It is skipped on the first report, while H is still 0.
            call.J = (long) ((bytesReceived - call.I) * 8L / (currentTimeSecond - call.H));
        }
        call.H = currentTimeSecond;
        call.I = bytesReceived;
        // A zero rate counts G up only while the client is disconnected, and more than 10 such
        // reports raise K. Any nonzero rate resets G and clears K.
        if (call.J == 0) {
            if (!call.u.isConnected()) {
                call.G += 1;
            }
            if (call.G > 10 && !call.L) {
                call.K = true;
            }
        } else {
            call.G = 0;
            call.K = false;
        }
        ConnectivityManager connectivityManagerObj = (ConnectivityManager) call.t.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManagerObj.getActiveNetworkInfo();
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            String currentClientUserId = call.u.w;
            // A change in the client's w also raises K unless L is set.
            if (!call.M.equals(currentClientUserId)) {
                call.M = currentClientUserId;
                if (!call.L) {
                    call.K = true;
                }
            }
        }
        if (call.K && call.u.isConnected()) {
            call.e();
        }
    }
}
