/*
 * Completes a camera switch started by switchCamera(StatusListener). On success it flips
 * useBackCamera so the next switch targets the other camera, then tells the caller. Errors go to
 * the base onError and then to the caller.
 */
package com.milatro.call;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

public final class SwitchCameraListener extends StatusListener {
    private final MilatroCall2 call;
    private final StatusListener listener;

    public SwitchCameraListener(MilatroCall2 call, StatusListener listener) {
        this.call = call;
        this.listener = listener;
    }

    @Override
    public void onSuccess() {
        call.useBackCamera = !call.useBackCamera;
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
