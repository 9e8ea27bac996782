package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

/**
 * Generic reply handler that resolves the StatusListener registered under the echoed request id.
 */
public final class StatusResponseHandler extends RequestHandler {

    @Override
    public final void handle(final JsonRequest jsonRequest, final MilatroClient client) {
        client.getWorkerExecutor().execute(new Runnable() {
            public void run() {
                handleStatusResponse(jsonRequest);
            }
        });
    }

    public static void handleStatusResponse(JsonRequest jsonRequest) {
        jsonRequest.parse();
        try {
            final int code = jsonRequest.getInt("r");
            int requestId = jsonRequest.getInt("requestId");

            // A reply with no registered listener is ignored.
            StatusListener statusListener = RequestRegistry.statusListeners.get(requestId);
            // Code 0 is success. Any other code becomes an error carrying the server's message,
            // empty when the reply has none.
            if (code == 0) {
                if (statusListener != null) {
                    statusListener.onSuccess();
                }
            } else {
                String message = jsonRequest.optString("message");
                if (statusListener != null) {
                    MilatroError error = new MilatroError(code, message);
                    statusListener.onError(error);
                }
            }
        } catch (JSONException jsonException) {
            Logger.getLogger(StatusResponseHandler.class.getName()).log(Level.SEVERE, null, jsonException);
        }
    }
}
