/*
 * Handles the server's reply to a message-update request. The status listener stored under the
 * reply's requestId is told of success, or of the error code and message. On success, the message
 * in pendingMessages under the same id gets a new updatedAt, is saved on the database executor and
 * raised as an update event. The conversation is also fetched, and it gets its own update event
 * when that message is its last message. JSON errors are only logged.
 */
package unnamed;

import android.content.ContentValues;

import com.milatro.MilatroClient;
import com.milatro.common.event.EventManager;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class MessageUpdateHandler extends RequestHandler
{
    /**
     * Does the same row write as in MessageEditHandler, matched by message id and client id, but
     * opens the database from the client's context itself.
     */
    private static void updateMessage(MilatroClient milatroClient, Message message) {
        ConversationDatabase db = ConversationDatabase.getInstance(milatroClient.context);
        ContentValues values = ConversationDatabase.toContentValues(message);
        String[] whereArgs = new String[]{message.getId(), message.getClientId()};
        db.database.update("messages", values, "message_id = ? AND user_id = ?", whereArgs);
    }

    @Override
    public void handle(JsonRequest request, MilatroClient milatroClient) {
        milatroClient.getWorkerExecutor().execute(() ->
        {
            request.parse();
            try {
                int r = request.getInt("r");
                int requestId = request.getInt("requestId");
                StatusListener statusListener = RequestRegistry.statusListeners.get(requestId);
                if (r == 0) {
                    if (statusListener != null) {
                        statusListener.onSuccess();
                    }
                    Message message = milatroClient.pendingMessages.get(requestId);
                    if (message != null) {
                        // updatedAt comes from the local clock at the moment the reply is handled.
                        message.updatedAt = System.currentTimeMillis();
                        milatroClient.getDatabaseExecutor().execute(() ->
                        {
                            updateMessage(milatroClient, message);
                        });
                        EventManager.notifyChange(milatroClient, new MilatroChange(MilatroChange.Type.UPDATE, message));
                        milatroClient.getConversationFromServer(message.getConversationId(), new CallbackListener<Conversation>() {
                            @Override
                            public void onSuccess(Conversation conversation) {
                                if (message.getId().equals(conversation.getLastMessage().getId())) {
                                    EventManager.notifyChange(milatroClient, new MilatroChange(MilatroChange.Type.UPDATE, conversation));
                                }
                            }

                        });
                    }
                    // The pending entry is removed only on success, so after an error reply it
                    // stays in pendingMessages.
                    milatroClient.pendingMessages.remove(requestId);
                }
                else {
                    if (statusListener != null) {
                        statusListener.onError(new MilatroError(r, request.optString("message")));
                    }
                }
            }
            catch (JSONException ex) {
                Logger.getLogger(MessageUpdateHandler.class.getName()).log(Level.SEVERE, null, ex);
            }
        });
    }

}
