package unnamed;

import com.milatro.MilatroClient;
import com.milatro.common.event.EventManager;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

/**
 * Completes a create-conversation request by fetching the full conversation from the server.
 */
public final class ConversationCreateHandler extends RequestHandler {

    @Override
    public final void handle(final JsonRequest jsonRequest, final MilatroClient client) {
        client.getWorkerExecutor().execute(() -> handleCreateConversation(jsonRequest, client));
    }

    public final void handleCreateConversation(JsonRequest jsonRequest, final MilatroClient client) {
        jsonRequest.parse();

        try {
            final int code = jsonRequest.getInt("r");
            int requestId = jsonRequest.getInt("requestId");
            // The callback may be absent; every path checks for null.
            CallbackListener callback = RequestRegistry.callbackListeners.get(requestId);

            // Code 2 is handled exactly like 0: both lead to a fetch by convId.
            if (code == 0 || code == 2) {
                String convId = jsonRequest.optString("convId");

                // The caller's callback fires only after the fetch succeeds, and an INSERT change
                // is published after it.
                client.getConversationFromServer(convId, new CallbackListener<Conversation>() {
                    @Override
                    public void onSuccess(Conversation conversation) {
                        if (callback != null) {
                            callback.onSuccess(conversation);
                        }

                        MilatroChange milatroChange = new MilatroChange(MilatroChange.Type.INSERT, conversation);
                        EventManager.notifyChange(client, milatroChange);
                    }

                    @Override
                    public void onError(MilatroError error) {
                        // A failed fetch is reported with the create reply's code, not the fetch
                        // error.
                        super.onError(error);
                        if (callback != null) {
                            callback.onError(new MilatroError(code, "Failed to create a conversation"));
                        }
                    }
                });
            } else if (callback != null) {
                MilatroError error = new MilatroError(code, "Failed to create a conversation");
                callback.onError(error);
            }
        } catch (JSONException e) {
            Logger.getLogger(ConversationCreateHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }
}
