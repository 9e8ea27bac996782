package unnamed;

import com.milatro.MilatroClient;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * GenericResponseHandler - handles simple responses that carry a result code and an error message.
 */
public final class GenericResponseHandler extends RequestHandler {

    /**
     * Handles generic response: r=result code, message=error message.
     */
    public static void handleGenericResponse(JsonRequest request) {
        // parse must come first, because every read below uses the decoded body.
        request.parse();
        try {
            int r = request.getInt("r");
            int requestId = request.getInt("requestId");
            com.milatro.listener.StatusListener statusListener =
                    RequestRegistry.statusListeners.get(requestId);
            // Only r == 0 counts as success. Any other code, negative ones included, goes to
            // onError.
            if (r == 0) {
                if (statusListener != null) {
                    statusListener.onSuccess();
                }
            } else {
                if (statusListener != null) {
                    // The server's message, empty when the reply has none.
                    statusListener.onError(new com.milatro.exception.MilatroError(r, request.optString("message")));
                }
            }
        } catch (org.json.JSONException e) {
            Logger.getLogger(GenericResponseHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    @Override
    public final void handle(JsonRequest request, MilatroClient client) {
        client.getWorkerExecutor().execute(() -> GenericResponseHandler.handleGenericResponse(request));
    }
}
