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
        request.decodeBody();
        String callId = request.optString("callId");
        // A callId with no entry in F leaves the notification ignored.
        com.milatro.call.MilatroCall call = milatroClient.F.get(callId);
        if (call != null) {
            call.t = com.milatro.call.MilatroCall.SignalingState.ENDED;
            call.g = 487;
            if (call.v != null) {
                // Only APP_TO_PHONE calls pass "Bye" as the reason. Other call types pass an empty
                // string.
                if (call.getCallType() == com.milatro.call.CallType.APP_TO_PHONE) {
                    call.v.onSignalingStateChange(call, call.t, "Ended", -1, "Bye");
                } else {
                    call.v.onSignalingStateChange(call, call.t, "Ended", -1, "");
                }
            }
            // c(true) runs whether or not a listener is set, after the state and code are updated.
            call.c(true);
        }
    }

    @Override
    public final void handle(JsonRequest request, MilatroClient client) {
        client.c().execute(() -> CallEndedHandler.handleCallEnded(request, client));
    }
}
