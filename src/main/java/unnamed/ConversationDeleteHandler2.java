/*
 * Finishes a delete-conversation request. The reply's requestId selects a pending StatusListener.
 * On result code 0 the listener succeeds, the conversation is looked up for the current user, its
 * local row is removed on the database executor and a DELETE change is fired. A nonzero code fails
 * the listener with the server's message, or Error when none is given.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ConversationDeleteHandler2 - handles delete conversation response.
 * Removes conversation from local database.
 */
public final class ConversationDeleteHandler2 extends RequestHandler {

    /**
     * Handles delete conversation response from the server.
     */
    public static void handleDeleteConversationResponse(
            JsonRequest request, MilatroClient milatroClient) {
        request.parse();
        try {
            int r = request.getInt("r");
            int requestId = request.getInt("requestId");
            com.milatro.listener.StatusListener statusListener =
                    RequestRegistry.statusListeners.get(requestId);
            if (r == 0) {
                // Successfully delete.
                if (statusListener != null) {
                    statusListener.onSuccess();
                }

                // If this read throws a JSONException, the listener has already been told of
                // success and only a log entry follows.
                String convId = request.getString("convId");
                ConversationDatabase conversationDatabase =
                        ConversationDatabase.getInstance(milatroClient.context);
                com.milatro.messaging.Conversation conversation =
                        conversationDatabase.getConversation(convId, milatroClient.getUserId());
                // A conversation not stored locally for this user skips both the delete and the
                // change event.
                if (conversation != null) {
                    // The deletion is handed off and the DELETE change is fired without waiting
                    // for it. Listeners must not assume the row is already gone.
                    milatroClient.getDatabaseExecutor().execute(() -> deleteConversation(conversationDatabase, convId, milatroClient));
                    com.milatro.common.event.EventManager.notifyChange(milatroClient,
                            new com.milatro.messaging.MilatroChange(
                                    com.milatro.messaging.MilatroChange.Type.DELETE, conversation));
                }
            } else {
                if (statusListener != null) {
                    statusListener.onError(new MilatroError(r,
                            request.json != null
                                    ? request.json.optString("message", "Error")
                                    : "Error"));
                }
            }
        } catch (org.json.JSONException e) {
            Logger.getLogger(ConversationDeleteHandler2.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    /**
     * Removes the conversation of the current user from the local database.
     */
    public static void deleteConversation(
            ConversationDatabase conversationDatabase, String convId, MilatroClient milatroClient) {
        // Both the conversation id and the current user's id are bound as parameters, so only that
        // user's copy of the conversation is removed.
        String userId = milatroClient.getUserId();
        String query = "DELETE FROM conversations WHERE conversation_id = ? AND user_id = ?";
        conversationDatabase.database.execSQL(query, new String[]{convId, userId});
    }

    @Override
    public final void handle(JsonRequest request, MilatroClient client) {
        // The reply is handled on the worker executor, while the SQL delete itself runs later on
        // the separate database executor.
        client.getWorkerExecutor().execute(() -> ConversationDeleteHandler2.handleDeleteConversationResponse(request, client));
    }
}
