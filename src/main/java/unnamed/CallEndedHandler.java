package unnamed;

import com.milatro.MilatroClient;

/**
 * CallEndedHandler - handles call ended.
 */
public final class CallEndedHandler extends RequestHandler {

    /**
     * Handles a call-ended notification from the server.
     */
    public static void handleCallEnded(JsonRequest request, MilatroClient milatroClient) {
        request.parse();
        String callId = request.optString("callId");
        // A callId with no entry in calls leaves the notification ignored.
        com.milatro.call.MilatroCall call = milatroClient.calls.get(callId);
        if (call != null) {
            call.signalingState = com.milatro.call.MilatroCall.SignalingState.ENDED;
            call.statusCode = 487;
            if (call.callListener != null) {
                // Only APP_TO_PHONE calls pass "Bye" as the reason. Other call types pass an empty
                // string.
                if (call.getCallType() == com.milatro.call.CallType.APP_TO_PHONE) {
                    call.callListener.onSignalingStateChange(call, call.signalingState, "Ended", -1, "Bye");
                } else {
                    call.callListener.onSignalingStateChange(call, call.signalingState, "Ended", -1, "");
                }
            }
            // release() runs whether or not a listener is set, after the state and code are updated.
            call.release();
        }
    }

    @Override
    public final void handle(JsonRequest request, MilatroClient client) {
        client.getWorkerExecutor().execute(() -> CallEndedHandler.handleCallEnded(request, client));
    }
}
