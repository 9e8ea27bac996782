package unnamed;

import com.milatro.video.MilatroVideoTrack;
import com.milatro.video.PeerConnectionObserver;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Follows one step of a room track's SDP exchange. For the local side (local true) it sets the
 * created offer as the local description and, once set, sends it to the server as
 * ROOM_TRACK_SDP and marks the track localReady; for the server's answer (local false) it marks
 * the track remoteReady once the answer is set. When both are set, the ICE candidates held in the
 * track's queue are applied in arrival order.
 */
public final class SdpOfferObserver implements SdpObserver {
    public final MilatroVideoTrack track;
    public final boolean local;
    private SessionDescription offer;

    public SdpOfferObserver(MilatroVideoTrack track, boolean local) {
        this.track = track;
        this.local = local;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        offer = sessionDescription;
        PeerConnection peerConnection = track.peerConnection;
        if (peerConnection != null) {
            peerConnection.setLocalDescription(this, sessionDescription);
        }
    }

    @Override
    public void onSetSuccess() {
        if (local) {
            sendOffer();
        }
        synchronized (track) {
            if (local) {
                track.localReady = true;
            } else {
                track.remoteReady = true;
            }
            if (track.localReady && track.remoteReady) {
                IceCandidateData candidate;
                while ((candidate = track.pendingCandidates.poll()) != null) {
                    track.addIceCandidate(candidate);
                }
            }
        }
    }

    @Override
    public void onCreateFailure(String error) {
        Logger.getLogger(SdpOfferObserver.class.getName()).log(Level.SEVERE, "Can not create the offer: {0}", error);
    }

    @Override
    public void onSetFailure(String error) {
        Logger.getLogger(SdpOfferObserver.class.getName()).log(Level.SEVERE, "Can not set the description: {0}", error);
    }

    /**
     * ROOM_TRACK_SDP {requestId, roomId, localTrackId, serverTrackId, sdp}; the server answers
     * with the same type, which TrackSdpAnswerHandler reads.
     */
    private void sendOffer() {
        int requestId;
        synchronized (RequestRegistry.counterLock) {
            requestId = ++RequestRegistry.requestIdSeed;
        }
        JsonRequest request = new JsonRequest(SignalType.ROOM_TRACK_SDP);
        RequestParams.putIds(requestId, request, "requestId", "roomId", track.roomId);
        request.put("localTrackId", PeerConnectionObserver.localTrackIdOf(track));
        request.put("serverTrackId", track.trackId);
        request.put("sdp", offer.description);
        RequestSender sender = track.milatroClient.requestSender;
        if (sender != null) {
            sender.send(request);
        }
    }
}
