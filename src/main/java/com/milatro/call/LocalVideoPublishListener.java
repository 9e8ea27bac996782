/*
 * Handles the result of publishing a new local track from republishLocalVideo. On success the call
 * listener hears about the local stream and the track now in localVideoTrack. On failure it
 * reports code -1 if a listener is set, and it always releases the call's resources on the
 * executor.
 */
package com.milatro.call;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

public final class LocalVideoPublishListener extends StatusListener {
    private final MilatroCall2 call;

    public LocalVideoPublishListener(MilatroCall2 call) {
        this.call = call;
    }

    @Override
    public void onSuccess() {
        if (call.callListener != null) {
            call.callListener.onLocalStream(call);
            call.callListener.onLocalTrackAdded(call, call.localVideoTrack);
        }
    }

    @Override
    public void onError(MilatroError error) {
        if (call.callListener != null) {
            call.callListener.onError(call, -1, "Can not publish the local video track");
        }
        call.releaseResourcesAsync();
    }
}
