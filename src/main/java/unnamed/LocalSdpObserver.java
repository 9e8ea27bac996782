/*
 * Receives the locally created session description. On the client's worker executor it stores the
 * description on the call session and sets it as the peer connection's local description with a
 * new observer. Creation and set failures are ignored.
 */
package unnamed;

import com.milatro.call.CallSession;
import com.milatro.call.MilatroCall;
import com.milatro.call.WebRtcFactory;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public final class LocalSdpObserver implements SdpObserver
{
    public final boolean isVideoCall;
    public final MilatroCall call;


    public LocalSdpObserver(boolean isVideoCall, MilatroCall call) {
        this.isVideoCall = isVideoCall;
        this.call = call;
    }

    @Override
    public void onCreateSuccess(final SessionDescription localDescription) {
        call.client.getWorkerExecutor().execute(() -> applyLocalDescription(localDescription));
    }

    @Override
    public void onCreateFailure(final String error) {
    }

    @Override
    public void onSetSuccess() {

    }

    @Override
    public void onSetFailure(final String error) {
    }

    private void applyLocalDescription(SessionDescription localDescription) {
        CallSession session = this.call.callSession;
        // With no call session, the created description is dropped.
        if (session != null) {
            session.localDescription = localDescription;
            // A new WebRtcFactory, built with the video flag and the call, serves as the observer
            // for setLocalDescription.
            SdpObserver observer = new WebRtcFactory(true, isVideoCall, call);
            session.peerConnection.setLocalDescription(observer, localDescription);
        }
    }
}
