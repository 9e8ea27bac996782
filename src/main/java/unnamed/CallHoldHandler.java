/*
 * Resolves a hold or unhold request when the server answers. The reply's requestId selects the
 * pending StatusListener, and a result code of 0 reports success while any other code becomes an
 * error carrying that code. Parsing runs on the worker executor.
 */
package unnamed;

import com.milatro.MilatroClient;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * CallHoldHandler - handles hold/unhold response.
 */
public final class CallHoldHandler extends RequestHandler {

    /**
     * Handles hold/unhold response from the server.
     */
    public static void handleHoldUnholdResponse(JsonRequest request) {
        request.parse();
        try {
            int r = request.getInt("r");
            int requestId = request.getInt("requestId");
            com.milatro.listener.StatusListener statusListener =
                    RequestRegistry.statusListeners.get(requestId);
            if (r == 0) {
                if (statusListener != null) {
                    statusListener.onSuccess();
                }
            } else {
                if (statusListener != null) {
                    statusListener.onError(new com.milatro.exception.MilatroError(r, "Failed to hold/unhold the call."));
                }
            }
        } catch (org.json.JSONException e) {
            // A reply missing r or requestId ends here with a log entry, and no listener is told.
            Logger.getLogger(CallHoldHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    @Override
    public final void handle(JsonRequest request, MilatroClient client) {
        client.getWorkerExecutor().execute(() -> CallHoldHandler.handleHoldUnholdResponse(request));
    }
}
