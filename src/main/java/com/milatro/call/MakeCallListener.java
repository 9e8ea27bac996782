/*
 * Receives the server's reply to sendMakeCallRequest. On success it copies the server's call id,
 * call type and parent call id into the local call object and passes the call to
 * MilatroVideo.handleCall. It then starts the existence probe, registers the call in the client's
 * activeCalls under the new id, tells the caller, and moves the call listener to CALLING. On
 * error, both listeners get the server's code and message.
 */
package com.milatro.call;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.video.MilatroVideo;

import java.util.Timer;

import unnamed.CallExistenceProbeTask;

public final class MakeCallListener extends CallbackListener {
    private final MilatroCall2 call;
    private final StatusListener listener;

    public MakeCallListener(MilatroCall2 call, StatusListener listener) {
        this.call = call;
        this.listener = listener;
    }

    @Override
    public void onSuccess(Object obj) {
        MilatroCall2 serverCall = (MilatroCall2) obj;
        call.callId = serverCall.getCallId();
        call.setCallType(serverCall.getCallType());
        call.parentCallId = serverCall.parentCallId;
        MilatroVideo.handleCall(call.client, call);
        // The guard keeps a repeated success from starting a second probe timer. The first probe
        // runs after 180000 ms (three minutes), then every three minutes.
        if (call.heartbeatTimer == null) {
            call.heartbeatTimer = new Timer();
            call.heartbeatTimer.schedule(new CallExistenceProbeTask(call), 180000, 180000);
        }
        call.client.activeCalls.put(call.callId, call);
        if (listener != null) {
            listener.onSuccess();
        }
        if (call.callListener != null) {
            call.callListener.onSignalingStateChange(call, MilatroCall2.SignalingState.CALLING, "Calling", -1, "");
        }
    }

    @Override
    public void onError(MilatroError error) {
        super.onError(error);
        if (listener != null) {
            listener.onError(error);
        }
        if (call.callListener != null) {
            call.callListener.onError(call, error.getCode(), error.getMessage());
        }
    }
}
