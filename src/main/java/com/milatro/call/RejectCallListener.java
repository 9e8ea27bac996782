/*
 * Handles the server's reply to reject. Success notifies the caller's listener, reports ENDED with
 * cause NORMAL and releases the call's resources. An error goes to the base onError and then to
 * the caller's listener, with no release and no state callback.
 */
package com.milatro.call;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

public final class RejectCallListener extends StatusListener {
    private final MilatroCall2 call;
    private final StatusListener listener;

    public RejectCallListener(MilatroCall2 call, StatusListener listener) {
        this.call = call;
        this.listener = listener;
    }

    @Override
    public void onSuccess() {
        if (listener != null) {
            listener.onSuccess();
        }
        if (call.callListener != null) {
            call.callListener.onSignalingStateChange(call, MilatroCall2.SignalingState.ENDED, MilatroCall2.EndCallCause.NORMAL.getValue(), -1, "");
        }
        call.releaseResourcesAsync();
    }

    @Override
    public void onError(MilatroError error) {
        super.onError(error);
        if (listener != null) {
            listener.onError(error);
        }
    }
}
