package com.milatro.call;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.VideoTrack;

import unnamed.CodeMessage;
import unnamed.IceCandidateData;
import unnamed.IceServerConfig;
import unnamed.LocalSdpObserver;
import unnamed.MediaConstraintsUtil;

/**
 * The media side of one peer-to-peer call: its peer connection (observed by PeerObserver), the
 * local audio track and, for a video call, a local video track. Events go to the listener,
 * PeerEventListener, which sends candidates to the server and tells the call listener.
 */
public final class CallSession {
    public final MilatroCall call;
    public final List<IceServerConfig> iceServers;
    public final CallSessionListener listener;
    public PeerConnection peerConnection;
    /** Built once per session for the offers; IceRestartTask adds IceRestart to it. */
    public MediaConstraints offerConstraints;
    public SessionDescription localDescription;
    public SessionDescription remoteDescription;
    public volatile boolean iceConnected;
    public AudioTrack localAudioTrack;
    public VideoTrack localVideoTrack;

    public CallSession(MilatroCall call, List<IceServerConfig> iceServers, CallSessionListener listener) {
        this.call = call;
        this.iceServers = iceServers;
        this.listener = listener;
    }

    /**
     * Makes a new peer connection with the call's ICE servers and local tracks, closing the one
     * before (a call that turns into a video call is rebuilt this way). The caller's side creates
     * the offer at once; iceRestart asks it for new ICE credentials.
     */
    public void createPeerConnection(boolean createOffer, boolean iceRestart) {
        close();
        com.milatro.video.WebRtcFactory.getInstance(call.context);
        PeerConnectionFactory factory = com.milatro.video.WebRtcFactory.peerConnectionFactory;
        List<PeerConnection.IceServer> servers = new ArrayList<>();
        for (IceServerConfig config : iceServers) {
            servers.add(PeerConnection.IceServer.builder(config.url).setUsername(config.username)
                    .setPassword(config.password).createIceServer());
        }
        peerConnection = factory.createPeerConnection(new PeerConnection.RTCConfiguration(servers), new PeerObserver(call));
        List<String> streamIds = Collections.singletonList("stream-" + call.callId);
        localAudioTrack = factory.createAudioTrack("audio-" + call.callId, factory.createAudioSource(new MediaConstraints()));
        peerConnection.addTrack(localAudioTrack, streamIds);
        if (call.isVideoCall()) {
            localVideoTrack = factory.createVideoTrack("video-" + call.callId, factory.createVideoSource(false));
            peerConnection.addTrack(localVideoTrack, streamIds);
        }
        if (createOffer) {
            offerConstraints = receiveConstraints();
            if (iceRestart) {
                MediaConstraintsUtil.addConstraint("IceRestart", "true", offerConstraints.mandatory);
            }
            peerConnection.createOffer(new LocalSdpObserver(call.isVideoCall(), call), offerConstraints);
        }
    }

    /**
     * Applies the remote SDP ({type, sdp}); WebRtcFactory sets remoteSdpSet once it is set and
     * answers an offer.
     */
    public void setRemoteDescription(MilatroCall call, JSONObject sdp) throws JSONException {
        remoteDescription = new SessionDescription(SessionDescription.Type.fromCanonicalForm(sdp.getString("type")),
                sdp.getString("sdp"));
        peerConnection.setRemoteDescription(new WebRtcFactory(false, call.isVideoCall(), call), remoteDescription);
    }

    /**
     * Creates the answer to the remote offer; LocalSdpObserver sets it as the local description.
     */
    public void createAnswer() {
        peerConnection.createAnswer(new LocalSdpObserver(call.isVideoCall(), call), receiveConstraints());
    }

    /**
     * Adds a remote candidate ({sdpMid, sdpMLineIndex, candidate}).
     */
    public void addIceCandidate(JSONObject candidate) throws JSONException {
        peerConnection.addIceCandidate(new IceCandidate(candidate.getString("sdpMid"),
                candidate.getInt("sdpMLineIndex"), candidate.getString("candidate")));
    }

    public void setMute(boolean mute) {
        if (localAudioTrack != null) {
            localAudioTrack.setEnabled(!mute);
        }
    }

    /**
     * Closes the peer connection and frees the local tracks.
     */
    public void close() {
        if (peerConnection != null) {
            peerConnection.close();
            peerConnection = null;
        }
        if (localAudioTrack != null) {
            localAudioTrack.dispose();
            localAudioTrack = null;
        }
        if (localVideoTrack != null) {
            localVideoTrack.dispose();
            localVideoTrack = null;
        }
    }

    /**
     * Audio is always asked for; video only for a video call.
     */
    private MediaConstraints receiveConstraints() {
        MediaConstraints constraints = new MediaConstraints();
        MediaConstraintsUtil.addConstraint("OfferToReceiveAudio", "true", constraints.mandatory);
        MediaConstraintsUtil.addConstraint("OfferToReceiveVideo", String.valueOf(call.isVideoCall()), constraints.mandatory);
        return constraints;
    }

    /**
     * What the session reports: errors, local candidates, ICE states (numbered as in
     * PeerObserver) and the remote stream.
     */
    public interface CallSessionListener {
        void onCallEvent(CodeMessage codeMessage);

        void sendIceCandidate(IceCandidateData iceCandidate);

        void onIceStateChange(int iceState);

        void onAddStream(MediaStream stream);
    }
}
