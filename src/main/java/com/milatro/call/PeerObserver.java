package com.milatro.call;

import com.milatro.MilatroClient;

import java.util.concurrent.LinkedBlockingQueue;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;

import unnamed.IceCandidateData;

/**
 * Receives WebRTC peer-connection callbacks and forwards the ones in use to the client's call
 * executor, so session listeners run there rather than on the WebRTC callback thread.
 */
public final class PeerObserver implements PeerConnection.Observer {

    public final MilatroCall call;

    public PeerObserver(MilatroCall call) {
        this.call = call;
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        MilatroClient client = call.client;
        // The client is captured now, but call.callSession is read only when the task runs and may
        // be null by then.
        client.getCallExecutor().execute(() -> dispatchIceConnectionState(iceConnectionState, client));
    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {

    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
    }

    @Override
    public void onIceCandidate(final IceCandidate iceCandidate) {
        call.client.getCallExecutor().execute(() -> dispatchIceCandidate(iceCandidate));
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
    }

    @Override
    public void onAddStream(final MediaStream mediaStream) {
        call.client.getCallExecutor().execute(() -> dispatchAddStream(mediaStream));
    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {

    }

    @Override
    public void onRenegotiationNeeded() {

    }

    @Override
    public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {

    }

    public final void dispatchAddStream(MediaStream mediaStream) {
        CallSession session = call.callSession;
        // With no session the stream is dropped.
        if (session == null) return;
        CallSession.CallSessionListener listener = session.listener;
        if (listener != null) {
            listener.onAddStream(mediaStream);
        }
    }

    public final void dispatchIceCandidate(IceCandidate iceCandidate) {
        CallSession session = call.callSession;
        if (session == null) return;
        CallSession.CallSessionListener listener = session.listener;
        if (listener != null) {
            // Copies mid, line index and sdp into IceCandidateData for the signalling listener.
            listener.sendIceCandidate(new IceCandidateData(iceCandidate.sdpMid, iceCandidate.sdpMLineIndex, iceCandidate.sdp));
        }
    }

    public final void dispatchIceConnectionState(PeerConnection.IceConnectionState state, MilatroClient client) {
        CallSession session = call.callSession;
        if (session == null) return;
        CallSession.CallSessionListener listener = session.listener;
        if (listener == null) return;
        // NEW and any unlisted state stay 1; CHECKING is 2 through CLOSED 7. PeerEventListener
        // acts on 3 (connected) and 6 (disconnected), so keep these numbers stable.
        int iceState = 1;
        if (state == PeerConnection.IceConnectionState.CHECKING) {
            iceState = 2;
        } else if (state == PeerConnection.IceConnectionState.CONNECTED) {
            iceState = 3;
        } else if (state == PeerConnection.IceConnectionState.COMPLETED) {
            iceState = 4;
        } else if (state == PeerConnection.IceConnectionState.FAILED) {
            iceState = 5;
        } else if (state == PeerConnection.IceConnectionState.DISCONNECTED) {
            iceState = 6;
        } else if (state == PeerConnection.IceConnectionState.CLOSED) {
            iceState = 7;
        }
        // Once connected, the queue keyed by call id plus remoteDeviceId is emptied; a missing queue
        // is skipped.
        if (state == PeerConnection.IceConnectionState.CONNECTED) {
            session.iceConnected = true;
            String key = call.getCallId() + call.remoteDeviceId;
            LinkedBlockingQueue queue = client.callQueues.get(key);
            if (queue != null) {
                queue.clear();
            }
        }
        listener.onIceStateChange(iceState);
    }
}
