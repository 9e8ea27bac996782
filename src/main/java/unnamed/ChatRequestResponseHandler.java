package unnamed;

import com.milatro.MilatroClient;
import com.milatro.common.event.EventManager;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

/**
 * Handles chat request accept/reject responses from the server.
 * Dispatches to either {@link CallbackListener} or {@link StatusListener} based
 * on request ID, and notifies the client via {@link EventManager} for
 * {@link ChatRequest.State} changes.
 */
public final class ChatRequestResponseHandler extends RequestHandler {

    @Override
    public final void handle(JsonRequest request, MilatroClient client) {
        // Unlike the other handlers, the method is an instance method called on this handler.
        client.getWorkerExecutor().execute(() -> handleChatRequestResponse(request, client));
    }

    /**
     * Processes a chat request accept/reject response from the server.
     *
     * <p>Dispatches the result to the appropriate listener (by request ID) and
     * fires an accepted/rejected {@link ChatRequest.State} event when applicable.</p>
     *
     * @param request the decoded JSON request
     * @param client  the parent {@link MilatroClient} instance
     */
    public final void handleChatRequestResponse(JsonRequest request, MilatroClient client) {
        request.parse();
        try {
            int requestId = request.getInt("requestId");
            int r = request.getInt("r");
            // answer is required even on failure. If it is missing, getBoolean throws and neither
            // listener hears the error.
            boolean answer = request.getBoolean("answer");
            CallbackListener callbackListener = RequestRegistry.callbackListeners.get(requestId);
            // Both listeners share one requestId. Which one is registered decides the path taken
            // below.
            StatusListener statusListener = RequestRegistry.statusListeners.get(requestId);
            if (r == 0) {
                // SUCCESS
                String convId = request.optString("convId");
                if (answer) {
                    // ACCEPTED
                    if (callbackListener != null) {
                        // An accept with a callback fetches the conversation from the server and
                        // fires no ACCEPTED event. A failed fetch reaches the callback as its error.
                        client.getConversationFromServer(convId, new CallbackListener() {
                            @Override
                            public final void onSuccess(Object conv) {
                                Conversation conversation = (Conversation) conv;
                                callbackListener.onSuccess(conversation);
                            }

                            @Override
                            public final void onError(MilatroError error) {
                                callbackListener.onError(error);
                            }
                        });
                    } else {
                        // Without a callback, the stored request is looked up by convId. If none
                        // is stored, no event is fired.
                        ChatRequest chatRequest = client.chatRequests.get(convId);
                        if (chatRequest != null) {
                            EventManager.notifyChatRequestState(client, chatRequest, ChatRequest.State.ACCEPTED);
                        }
                    }
                } else if (statusListener != null) {
                    // REJECTED
                    statusListener.onSuccess();
                } else {
                    ChatRequest chatRequest = client.chatRequests.get(convId);
                    if (chatRequest != null) {
                        EventManager.notifyChatRequestState(client, chatRequest, ChatRequest.State.REJECTED);
                    }
                }
            } else {
                // FAILED
                if (callbackListener != null) {
                    // On failure every registered listener gets the error. The message defaults to
                    // an empty string.
                    String message = "";
                    if (request.json != null) {
                        message = request.json.optString("message", "");
                    }
                    callbackListener.onError(new MilatroError(r, message));
                }
                if (statusListener != null) {
                    String message = "";
                    if (request.json != null) {
                        message = request.json.optString("message", "");
                    }
                    statusListener.onError(new MilatroError(r, message));
                }
            }
        } catch (JSONException e) {
            Logger.getLogger(ChatRequestResponseHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }
}
