/*
 * Completes a pending call transfer when the server replies. handle moves the work onto the
 * client's worker executor. There the reply is parsed, its requestId picks the waiting
 * StatusListener from the registry, and the result code decides between onSuccess and onError.
 */
package unnamed;

import com.milatro.MilatroClient;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * CallTransferResponseHandler - handles call transfer response.
 */
public final class CallTransferResponseHandler extends RequestHandler {

    /**
     * Handles the call transfer response from the server.
     */
    public static void handleCallTransferResponse(JsonRequest request) {
        // parse must run before the getters, since r and requestId are read from the decoded
        // body.
        request.parse();
        try {
            int r = request.getInt("r");
            int requestId = request.getInt("requestId");
            com.milatro.listener.StatusListener statusListener =
                    RequestRegistry.statusListeners.get(requestId);
            if (statusListener != null) {
                if (r == 0) {
                    statusListener.onSuccess();
                } else {
                    // Codes 1 to 6 replace this text with a specific reason, and any other nonzero
                    // code keeps it. So r = 9 reports this message with code 9, while r = 3
                    // reports "User not in call.".
                    String message = "Failed to transfer the call.";
                    switch (r) {
                        case 1:
                            message = "Call not found.";
                            break;
                        case 2:
                            message = "User is null.";
                            break;
                        case 3:
                            message = "User not in call.";
                            break;
                        case 4:
                            message = "Json error";
                            break;
                        case 5:
                            message = "User id is null";
                            break;
                        case 6:
                            message = "This is not a call.";
                            break;
                    }
                    statusListener.onError(new com.milatro.exception.MilatroError(r, message));
                }
                // The listener is dropped from the registry after either outcome, so a repeated
                // reply with the same requestId finds no listener.
                RequestRegistry.statusListeners.remove(requestId);
            }
        } catch (org.json.JSONException e) {
            Logger.getLogger(CallTransferResponseHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    @Override
    public final void handle(JsonRequest request, MilatroClient client) {
        // Running on the worker executor keeps the dispatching thread free of listener callbacks.
        client.getWorkerExecutor().execute(() -> CallTransferResponseHandler.handleCallTransferResponse(request));
    }
}
