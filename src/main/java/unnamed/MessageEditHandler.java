/*
 * Applies a message edit pushed by the server. The text under the content key of the new content
 * JSON replaces the stored message's text, the row is rewritten on the database executor and an
 * update event is raised. The conversation is then fetched from the server, and if the edited
 * message is its last message, an update event for the conversation follows. Empty new content or
 * an unknown message changes nothing, and a JSON error is only logged.
 */
package unnamed;

import android.content.ContentValues;

import com.milatro.MilatroClient;
import com.milatro.common.event.EventManager;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class MessageEditHandler extends RequestHandler
{
    /**
     * Rows are matched by message id and client id in the message_id and user_id columns. No match
     * updates zero rows.
     */
    private static void updateMessage(ConversationDatabase db, Message message) {
        ContentValues values = ConversationDatabase.toContentValues(message);
        String[] whereArgs = new String[]{message.getId(), message.getClientId()};
        db.database.update("messages", values, "message_id = ? AND user_id = ?", whereArgs);
    }

    @Override
    public void handle(JsonRequest request, MilatroClient milatroClient) {
        milatroClient.getWorkerExecutor().execute(() ->
        {
            handleEditResponse(request, milatroClient);
        });
    }

    private void handleEditResponse(JsonRequest request, MilatroClient milatroClient) {
        request.parse();
        try {
            String convId = request.optString("convId");
            String msgId = request.optString("msgId");
            String newContent = request.optString("newContent");
            ConversationDatabase db = ConversationDatabase.getInstance(milatroClient.context);
            if (!StringUtils.isEmpty(newContent)) {
                // newContent is itself a JSON string. For example, {"content":"hi"} makes the
                // message text "hi", and a missing content key throws before anything changes.
                JSONObject content = new JSONObject(newContent);
                String textUpdate = content.getString("content");
                Message message = db.getMessage(convId, msgId, milatroClient.getUserId());
                if (message != null) {
                    message.content = textUpdate;
                    milatroClient.getDatabaseExecutor().execute(() ->
                    {
                        updateMessage(db, message);
                    });
                    // The write is queued, so this event can fire before the row is updated.
                    EventManager.notifyChange(milatroClient, new MilatroChange(MilatroChange.Type.UPDATE, message));
                    milatroClient.getConversationFromServer(convId, new CallbackListener<Conversation>() {
                        @Override
                        public void onSuccess(Conversation conversation) {
                            if (message.getId().equals(conversation.getLastMessage().getId())) {
                                EventManager.notifyChange(milatroClient, new MilatroChange(MilatroChange.Type.UPDATE, conversation));
                            }
                        }

                    });
                }
            }
        }
        catch (JSONException ex) {
            Logger.getLogger(MessageEditHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

}
