package com.milatro.call;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaStream;

import unnamed.CallMakeHandler;
import unnamed.CodeMessage;
import unnamed.IceCandidateData;
import unnamed.JsonRequest;
import unnamed.RequestRegistry;
import unnamed.SignalType;

public final class PeerEventListener implements CallSession.CallSessionListener {

    public final MilatroCall.MilatroCallSignalingHandler owner;

    public PeerEventListener(MilatroCall.MilatroCallSignalingHandler owner) {
        this.owner = owner;
    }

    @Override
    public void onCallEvent(CodeMessage codeMessage) {
        MilatroCall.handleCodeMessage(owner.call, codeMessage);
    }

    @Override
    public void sendIceCandidate(IceCandidateData iceCandidate) {
        try {
            JSONObject iceCandidateData = new JSONObject();

            iceCandidateData.put("sdpMid", iceCandidate.sdpMid);
            iceCandidateData.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
            iceCandidateData.put("candidate", iceCandidate.sdp);

            JsonRequest candidateSignal = new JsonRequest(SignalType.CALL_SDP_CANDIDATE);
            candidateSignal.put("callId", owner.call.callId);
            // The counter is shared by all requests, so it is incremented under
            // RequestRegistry.counterLock to keep request ids unique.
            synchronized (RequestRegistry.counterLock) {
                candidateSignal.put("requestId", ++RequestRegistry.requestIdSeed);
            }
            candidateSignal.put("type", "candidate");
            candidateSignal.put("data", iceCandidateData);

            owner.call.client.connection.sendRequest(candidateSignal);
        } catch (JSONException ex) {
            // On a JSON error the candidate is logged and not sent.
            Logger.getLogger(CallMakeHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public void onIceStateChange(int iceState) {
        // 3 is the connected state and 6 the disconnected state as numbered in PeerObserver.
        if (iceState == 3) {
            // The status moves to 1000 only from 200; any other code is left unchanged.
            if (owner.call.statusCode == 200) {
                owner.call.statusCode = 1000;
            }

            if (owner.call.callListener != null) {
                owner.call.callListener.onMediaStateChange(owner.call, MilatroCall.MediaState.CONNECTED);
            }
        }

        if (iceState == 6) {
            if (owner.call.callListener != null) {
                owner.call.callListener.onMediaStateChange(owner.call, MilatroCall.MediaState.DISCONNECTED);
            }
        }
    }

    @Override
    public void onAddStream(MediaStream stream) {
        owner.call.remoteStream = stream;
        if (owner.call.callListener != null) {
            owner.call.callListener.onRemoteStream(owner.call);
        }

        // The session's mute is set from the call's current flag once the remote stream arrives.
        owner.call.callSession.setMute(owner.call.isMute());
    }
}
