package com.milatro.call;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import unnamed.CodeMessage;
import unnamed.JsonRequest;
import unnamed.RequestParams;
import unnamed.RequestRegistry;
import unnamed.RequestSender;
import unnamed.SignalType;

/**
 * Hears whether a peer-to-peer call's local or remote description was set. A local one sets
 * localSdpSet and goes to the server as CALL_SDP_CANDIDATE; a remote one sets remoteSdpSet and,
 * when it is an offer, is answered. Once both are set, the candidates queued for the call are
 * applied.
 */
public final class WebRtcFactory implements SdpObserver {
    public final boolean localDescription;
    public final boolean isVideoCall;
    public final MilatroCall call;

    public WebRtcFactory(boolean localDescription, boolean isVideoCall, MilatroCall call) {
        this.localDescription = localDescription;
        this.isVideoCall = isVideoCall;
        this.call = call;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
    }

    /**
     * WebRTC calls this on its own thread, so the work moves to the client's worker executor,
     * where the signals are handled too.
     */
    @Override
    public void onSetSuccess() {
        call.client.getWorkerExecutor().execute(this::applySetDescription);
    }

    @Override
    public void onCreateFailure(String error) {
        reportFailure(error);
    }

    @Override
    public void onSetFailure(String error) {
        reportFailure(error);
    }

    private void applySetDescription() {
        CallSession session = call.callSession;
        // A session released meanwhile takes nothing more.
        if (session == null) {
            return;
        }
        if (localDescription) {
            call.localSdpSet = true;
            sendLocalDescription(session.localDescription);
        } else {
            call.remoteSdpSet = true;
            if (session.remoteDescription != null && session.remoteDescription.type == SessionDescription.Type.OFFER) {
                session.createAnswer();
            }
        }
        if (call.localSdpSet && call.remoteSdpSet) {
            call.applyPendingSignals();
        }
    }

    /**
     * Sends {callId, requestId, type: "sdp", data: {type, sdp}}; the server passes it to the other
     * party.
     */
    private void sendLocalDescription(SessionDescription description) {
        try {
            JSONObject data = new JSONObject();
            data.put("type", description.type.canonicalForm());
            data.put("sdp", description.description);
            int requestId;
            synchronized (RequestRegistry.counterLock) {
                requestId = ++RequestRegistry.requestIdSeed;
            }
            JsonRequest request = new JsonRequest(SignalType.CALL_SDP_CANDIDATE);
            RequestParams.putIds(requestId, request, "requestId", "callId", call.callId);
            request.put("type", "sdp");
            request.put("data", data);
            RequestSender sender = call.client.requestSender;
            if (sender != null) {
                sender.send(request);
            }
        } catch (JSONException ex) {
            Logger.getLogger(WebRtcFactory.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * A failed create or set reaches the call listener's onError through the session listener.
     */
    private void reportFailure(String error) {
        call.client.getWorkerExecutor().execute(() -> {
            CallSession session = call.callSession;
            if (session != null && session.listener != null) {
                session.listener.onCallEvent(new CodeMessage(-1, error));
            }
        });
    }
}
