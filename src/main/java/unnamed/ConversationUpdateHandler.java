/*
 * Handles the server's reply to a conversation update on a worker thread. On r == 0 it reports
 * success to the StatusListener registered under requestId, then fetches the conversation again
 * from the server and broadcasts it as an UPDATE change. Otherwise it passes r and the server's
 * message to that listener.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.common.event.EventManager;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.listener.StatusListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConversationUpdateHandler extends RequestHandler {
    
    @Override
    public final void handle(JsonRequest request, MilatroClient client) {
        client.getWorkerExecutor().execute(() -> this.handleStatus(request, client));
    }
    
    public final void handleStatus(JsonRequest request, MilatroClient client) {
        request.parse();
        try {
            int r = request.getInt("r");
            int requestId = request.getInt("requestId");
            StatusListener statusListener = RequestRegistry.statusListeners.get(requestId);
            if (r == 0) {
                if (statusListener != null) {
                    // Success is reported before the refetch, so the listener does not wait for
                    // fresh data.
                    statusListener.onSuccess();
                }
                // If convId is missing this throws after success was already reported, and the
                // error only reaches the log.
                String convId = request.getString("convId");
                client.getConversationFromServer(convId, new CallbackListener() {
                    @Override
                    public final void onSuccess(Object result) {
                        Conversation conversation = (Conversation) result;
                        // The anonymous listener overrides only onSuccess, so a failed refetch
                        // sends out no change.
                        EventManager.notifyChange(client, new MilatroChange(MilatroChange.Type.UPDATE, conversation));
                    }
                });
            } else if (statusListener != null) {
                // Stays "Error" when the body is null or has no message field.
                String message = "Error";
                JSONObject body = request.json;
                if (body != null) {
                    message = body.optString("message", message);
                }
                MilatroError milatroError = new MilatroError(r, message);
                statusListener.onError(milatroError);
            }
        } catch (JSONException ex) {
            Logger.getLogger(ConversationUpdateHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
}
