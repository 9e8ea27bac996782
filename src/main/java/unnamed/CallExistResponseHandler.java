/*
 * Hands the reply to the client's worker executor, then settles the callback registered under the
 * reply's requestId: r of 0 passes the exist flag to onSuccess, and any other r goes to onError
 * with the server's message.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

/**
 * Handles the reply to CHECK_EXIST_CALL: the existence probe's callback gets whether the server
 * still has the call.
 */
public final class CallExistResponseHandler extends RequestHandler {
    @Override
    public final void handle(JsonRequest request, MilatroClient client) {
        client.getWorkerExecutor().execute(() -> handleExistResponse(request));
    }

    public static void handleExistResponse(JsonRequest request) {
        request.parse();
        try {
            int r = request.getInt("r");
            // The listener is removed, not read, so it fires at most once, and an unknown or
            // already answered id returns here. r is read first, so a reply without r throws
            // before this line and the listener stays registered.
            CallbackListener callbackListener = RequestRegistry.callbackListeners.remove(request.getInt("requestId"));
            if (callbackListener == null) {
                return;
            }
            if (r == 0) {
                callbackListener.onSuccess(request.getBoolean("exist"));
            } else {
                // A reply without a message gives an error with an empty message.
                callbackListener.onError(new MilatroError(r, request.optString("message")));
            }
        } catch (JSONException e) {
            Logger.getLogger(CallExistResponseHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }
}
