/*
 * Completes startCaptureScreen once room.publish reports back. Success stores the published track
 * as the call's screenVideoTrack and records the capture in the client's screenCaptures under the
 * track's local id. It then tells the call listener twice, through onLocalTrackAdded and the
 * deprecated onVideoTrackAdded, and after that the caller. Errors go only to the caller.
 */
package com.milatro.call;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroScreenCapture;
import com.milatro.video.MilatroVideoTrack;

public final class ScreenPublishListener extends StatusListener {
    private final MilatroCall2 call;
    private final MilatroVideoTrack track;
    private final MilatroScreenCapture capture;
    private final StatusListener listener;

    public ScreenPublishListener(MilatroCall2 call, MilatroVideoTrack track, MilatroScreenCapture capture, StatusListener listener) {
        this.call = call;
        this.track = track;
        this.capture = capture;
        this.listener = listener;
    }

    @Override
    public void onSuccess() {
        // Setting the field only here means stopCaptureScreen sees a screen track only after a
        // publish succeeded.
        call.screenVideoTrack = track;
        call.client.screenCaptures.put(track.getLocalId(), capture);
        if (call.callListener != null) {
            call.callListener.onLocalTrackAdded(call, call.screenVideoTrack);
        }
        if (call.callListener != null) {
            call.callListener.onVideoTrackAdded(call.screenVideoTrack);
        }
        if (listener != null) {
            listener.onSuccess();
        }
    }

    @Override
    public void onError(MilatroError error) {
        if (listener != null) {
            // Passes a fresh MilatroError with the same code and message; super.onError is not
            // called here.
            listener.onError(new MilatroError(error.getCode(), error.getMessage()));
        }
    }
}
