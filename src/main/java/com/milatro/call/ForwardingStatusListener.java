/*
 * Passes success and errors on to an optional StatusListener and skips a null one; errors reach
 * the base class's onError first. endCallRequest uses it for the response on an unanswered
 * incoming call.
 */
package com.milatro.call;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

public final class ForwardingStatusListener extends StatusListener {
    private final StatusListener listener;

    public ForwardingStatusListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess() {
        if (listener != null) {
            listener.onSuccess();
        }
    }

    @Override
    public void onError(MilatroError error) {
        super.onError(error);
        if (listener != null) {
            listener.onError(error);
        }
    }
}
