/*
 * Forwards media events of one subscribed remote track to its call's listener. Media availability
 * decides whether the track becomes the call's main remote video. Track media states are reduced
 * to connected or disconnected for the call.
 */
package unnamed;

import com.milatro.call.MilatroCall2;
import com.milatro.video.MilatroVideoTrack;

public final class RemoteTrackListener implements MilatroVideoTrack.Listener {
    /**
     * The listener is captured at construction and may be null; events are then dropped, but
     * remoteVideoTrack is still set.
     */
    public final MilatroCall2.MilatroCallListener callListener;
    public final MilatroCall2 milatroCall;
    public final MilatroVideoTrack track;

    public RemoteTrackListener(MilatroCall2.MilatroCallListener listener, MilatroCall2 call, MilatroVideoTrack videoTrack) {
        callListener = listener;
        milatroCall = call;
        track = videoTrack;
    }

    /**
     * onRemoteTrackAdded fires for every track. The first track that is not a screen capture
     * becomes milatroCall.remoteVideoTrack and triggers onRemoteStream. Screen captures, and any
     * track arriving after remoteVideoTrack is set, go to onVideoTrackAdded.
     */
    @Override
    public final void onMediaAvailable() {
        MilatroCall2.MilatroCallListener callback = this.callListener;

        if (callback != null) {
            callback.onRemoteTrackAdded(milatroCall, this.track);
        }

        // remoteVideoTrack lives on the call and is shared by every listener subscribed for it, so
        // the first non-screen track to report media wins.
        if (milatroCall.remoteVideoTrack == null) {
            if (this.track.isScreenCapture()) {
                callback = this.callListener;

                if (callback != null) {
                    callback.onVideoTrackAdded(this.track);
                }
            } else {
                milatroCall.remoteVideoTrack = this.track;

                MilatroCall2.MilatroCallListener callback2 = callListener;

                if (callback2 != null) {
                    callback2.onRemoteStream(milatroCall);
                }
            }
        } else {
            callback = callListener;

            if (callback != null) {
                callback.onVideoTrackAdded(this.track);
            }
        }
    }

    @Override
    public final void onMediaStateChange(MilatroVideoTrack.MediaState state) {
        MilatroCall2.MilatroCallListener callback = this.callListener;

        if (callback != null) {
            MilatroCall2.MediaState mediaState;

            // Every state other than CONNECTED maps to DISCONNECTED.
            if (state == MilatroVideoTrack.MediaState.CONNECTED) {
                mediaState = MilatroCall2.MediaState.CONNECTED;
            } else {
                mediaState = MilatroCall2.MediaState.DISCONNECTED;
            }

            callback.onMediaStateChange(milatroCall, mediaState);
        }
    }
}
