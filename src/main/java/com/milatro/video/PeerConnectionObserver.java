package com.milatro.video;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;

import unnamed.JsonRequest;
import unnamed.RequestSender;
import unnamed.SignalType;

/**
 * Observes the peer connection of one room track: a subscribed track gets the stream that the
 * server sends and its listener hears onMediaAvailable; ICE CONNECTED and DISCONNECTED reach the
 * listener's onMediaStateChange; local ICE candidates go to the server.
 */
public class PeerConnectionObserver implements PeerConnection.Observer {
    public final MilatroVideoTrack track;

    public PeerConnectionObserver(MilatroVideoTrack track) {
        this.track = track;
    }

    /**
     * The key the track is under in its room's tracks: the local id of a local track, the server
     * id of a remote one. The server echoes it back with the track's SDP answer and candidates.
     */
    public static String localTrackIdOf(MilatroVideoTrack track) {
        return track.local ? track.localId : track.trackId;
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState newState) {
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
        MilatroVideoTrack.Listener listener = track.listener;
        if (listener == null) {
            return;
        }
        if (newState == PeerConnection.IceConnectionState.CONNECTED) {
            listener.onMediaStateChange(MilatroVideoTrack.MediaState.CONNECTED);
        } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
            listener.onMediaStateChange(MilatroVideoTrack.MediaState.DISCONNECTED);
        }
    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
    }

    /**
     * Sends the candidate to the server as ROOM_TRACK_CANDIDATE; the server does not reply.
     */
    @Override
    public void onIceCandidate(IceCandidate candidate) {
        try {
            JSONObject data = new JSONObject();
            data.put("sdpMid", candidate.sdpMid);
            data.put("sdpMLineIndex", candidate.sdpMLineIndex);
            data.put("candidate", candidate.sdp);
            JsonRequest request = new JsonRequest(SignalType.ROOM_TRACK_CANDIDATE);
            request.put("roomId", track.roomId);
            request.put("localTrackId", localTrackIdOf(track));
            request.put("serverTrackId", track.trackId);
            request.put("data", data.toString());
            RequestSender sender = track.milatroClient.requestSender;
            if (sender != null) {
                sender.send(request);
            }
        } catch (JSONException e) {
            Logger.getLogger(PeerConnectionObserver.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] candidates) {
    }

    /**
     * A subscribed track takes the server's stream as its remoteStream; a local track keeps its
     * own stream.
     */
    @Override
    public void onAddStream(MediaStream stream) {
        if (track.local) {
            return;
        }
        track.remoteStream = stream;
        MilatroVideoTrack.Listener listener = track.listener;
        if (listener != null) {
            listener.onMediaAvailable();
        }
    }

    @Override
    public void onRemoveStream(MediaStream stream) {
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
    }

    @Override
    public void onRenegotiationNeeded() {
    }

    @Override
    public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
    }
}
