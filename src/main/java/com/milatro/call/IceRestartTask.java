package com.milatro.call;

import java.util.TimerTask;

import org.webrtc.MediaConstraints;

import unnamed.LocalSdpObserver;
import unnamed.MediaConstraintsUtil;

public final class IceRestartTask extends TimerTask {

    public final MilatroCall call;

    public IceRestartTask(MilatroCall call) {
        this.call = call;
    }

    @Override
    public void run() {
        call.getStats(this::onStatsReport);
    }

    public final void onStatsReport(MilatroCall.MilatroCallStats stats) {
        // Bytes received since the previous run. For example, 5000 then 5000 gives 0, which counts
        // as a check with no data.
        long rate = stats.callBytesReceived - call.lastBytesReceived;
        call.lastBytesReceived = stats.callBytesReceived;
        // Counting happens only while the client is connected and restarts are not paused. New
        // bytes or either condition failing resets the count.
        if (rate <= 0 && call.client.isConnected() && !call.iceRestartPaused) {
            // Restart ICE after more than 8 consecutive checks without received bytes
            call.noDataCount++;
            if (call.noDataCount > 8) {
                call.noDataCount = 0;
                CallSession session = call.callSession;
                if (session != null) {
                    // The constraints are built once per session and then reused. Audio is always
                    // requested; video only for video calls.
                    if (session.offerConstraints == null) {
                        session.offerConstraints = new MediaConstraints();
                        MediaConstraintsUtil.addConstraint("OfferToReceiveAudio", "true", session.offerConstraints.mandatory);
                        if (session.call.isVideoCall()) {
                            MediaConstraintsUtil.addConstraint("OfferToReceiveVideo", "true", session.offerConstraints.mandatory);
                        } else {
                            MediaConstraintsUtil.addConstraint("OfferToReceiveVideo", "false", session.offerConstraints.mandatory);
                        }
                    }
                    MediaConstraintsUtil.addConstraint("IceRestart", "true", session.offerConstraints.mandatory);
                    MilatroCall sessionCall = session.call;
                    // Both SDP flags are cleared before the new offer, so the restart negotiation
                    // sets them again.
                    sessionCall.localSdpSet = false;
                    sessionCall.remoteSdpSet = false;
                    LocalSdpObserver observer = new LocalSdpObserver(true, sessionCall);
                    session.peerConnection.createOffer(observer, session.offerConstraints);
                }
            }
        } else {
            call.noDataCount = 0;
        }
    }
}
