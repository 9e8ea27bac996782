package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

/**
 * Handles the callee's response that the server passes on to the caller of a peer-to-peer call
 * as CALL_STATE {callId, code, reason, deviceId}.
 */
public final class PeerCallStateHandler extends RequestHandler {

    /**
     * Maps the code to a state: 180 and 183 RINGING, 200 ANSWERED, 486 and 603 BUSY, any other
     * code of 400 or more ENDED; other codes keep the state. The code is stored on the call and
     * the listener hears it with the callee's reason. On 200 the answering device becomes the
     * remote device and the signals queued under it are applied; from 400 the call is released.
     */
    public static void handleCallState(JsonRequest request, MilatroClient milatroClient) {
        request.parse();
        try {
            String callId = request.getString("callId");
            int code = request.getInt("code");
            MilatroCall call = milatroClient.calls.get(callId);
            // Unknown or ended calls take no state.
            if (call == null || call.ended) {
                return;
            }
            MilatroCall.SignalingState state = call.signalingState;
            String reason = "";
            if (code == 180 || code == 183) {
                state = MilatroCall.SignalingState.RINGING;
                reason = "Ringing";
            } else if (code == 200) {
                state = MilatroCall.SignalingState.ANSWERED;
                reason = "Starting";
                call.remoteDeviceId = request.optString("deviceId");
            } else if (code == 486 || code == 603) {
                state = MilatroCall.SignalingState.BUSY;
                reason = "Busy";
            } else if (code >= 400) {
                state = MilatroCall.SignalingState.ENDED;
                reason = "Ended";
            }
            call.statusCode = code;
            call.signalingState = state;
            if (call.callListener != null) {
                call.callListener.onSignalingStateChange(call, state, reason, code, request.optString("reason"));
            }
            if (code == 200) {
                call.applyPendingSignals();
            }
            if (code >= 400) {
                call.release();
            }
        } catch (JSONException ex) {
            Logger.getLogger(PeerCallStateHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public void handle(JsonRequest request, MilatroClient milatroClient) {
        milatroClient.getWorkerExecutor().execute(() -> handleCallState(request, milatroClient));
    }
}
