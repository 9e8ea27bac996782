package unnamed;

import com.milatro.MilatroClient;
import com.milatro.common.event.EventManager;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

/**
 * Handles the delete-conversation reply. It removes local rows, publishes a DELETE change and
 * notifies the listener.
 */
public final class ConversationDeleteHandler extends RequestHandler {

    @Override
    public final void handle(final JsonRequest jsonRequest, final MilatroClient client) {
        client.getWorkerExecutor().execute(() -> handleDeleteResponse(jsonRequest, client));
    }

    public static void handleDeleteResponse(JsonRequest jsonRequest, final MilatroClient client) {
        jsonRequest.parse();
        try {
            final int code = jsonRequest.getInt("r");
            int requestId = jsonRequest.getInt("requestId");

            StatusListener listener = RequestRegistry.statusListeners.get(requestId);
            if (code == 0) {
                final String convId = jsonRequest.getString("convId");

                final ConversationDatabase db = ConversationDatabase.getInstance(client.context);
                // Read before the rows are removed, so the DELETE change can carry the
                // conversation.
                Conversation conversation = db.getConversation(convId, client.getUserId());

                // Local deletion runs on the client's other executor. The change and the listener
                // fire without waiting for it.
                client.getDatabaseExecutor().execute(() -> deleteLocalData(db, convId, client));

                // Without a local copy there is no conversation to announce.
                if (conversation != null) {
                    MilatroChange milatroChange = new MilatroChange(MilatroChange.Type.DELETE, conversation);
                    EventManager.notifyChange(client, milatroChange);
                }

                if (listener != null) {
                    listener.onSuccess();
                }
            } else {
                // A failure reports the server's code with fixed text, and local data is left
                // untouched.
                if (listener != null) {
                    MilatroError error = new MilatroError(code, "Failed to delete the conversation");
                    listener.onError(error);
                }
            }
        } catch (JSONException e) {
            Logger.getLogger(ConversationDeleteHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    public static void deleteLocalData(ConversationDatabase db, String convId, MilatroClient client) {
        // Conversations and messages are scoped to the current user. Participants are removed by
        // conversation id alone.
        String conversationsSql = "DELETE FROM conversations WHERE conversation_id = ? AND user_id = ?";
        String[] conversationsArgs = {convId, client.getUserId()};
        db.database.execSQL(conversationsSql, conversationsArgs);

        String messagesSql = "DELETE FROM messages WHERE conversation_id = ? AND user_id = ?";
        String[] messagesArgs = {convId, client.getUserId()};
        db.database.execSQL(messagesSql, messagesArgs);

        String participantsSql = "DELETE FROM participants WHERE conversation_id = ?";
        String[] participantsArgs = {convId};
        db.database.execSQL(participantsSql, participantsArgs);
    }
}
