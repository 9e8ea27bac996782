/*
 * Handles the server's reply to an end-conversation request. The status listener stored under the
 * reply's requestId is told of success, or of the error code and message. On success, the local
 * conversation, if it exists and is not yet ended, is marked ended and saved on the database
 * executor. It is then announced with the user who ended it, or with the current user when endedby
 * is empty. A JSON error is logged and reported to the listener as code -1.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.common.event.EventManager;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class ConversationEndHandler extends RequestHandler
{
    private static void handleEndConversationResponse(JsonRequest request, MilatroClient milatroClient) {
        request.parse();
        try {
            int r = request.getInt("r");
            int requestId = request.getInt("requestId");
            StatusListener statusListener = RequestRegistry.statusListeners.get(requestId);
            if (r == 0) {
                if (statusListener != null) {
                    // The listener hears of success before local state changes, so it runs before
                    // the conversation is marked ended.
                    statusListener.onSuccess();
                }
                String convId = request.optString("convId");
                String endedby = request.optString("endedby");
                ConversationDatabase db = ConversationDatabase.getInstance(milatroClient.context);
                Conversation conv = db.getConversation(convId, milatroClient.getUserId());
                if (conv != null && !conv.isEnded()) {
                    conv.ended = true;
                    conv.status = ChatStatus.ENDED;
                    // The write is queued, so the ended event below can fire before the row is
                    // updated.
                    milatroClient.getDatabaseExecutor().execute(() -> db.updateConversation(conv));
                    EventManager.notifyConversationEnded(milatroClient, conv, !StringUtils.isEmpty(endedby) ? db.getUser(endedby) : db.getUser(milatroClient.getUserId()));
                }
            } else {
                if (statusListener != null) {
                    String message = "";
                    if (request.json != null) {
                        message = request.json.optString("message", message);
                    }
                    statusListener.onError(new MilatroError(r, message));
                }
            }
        } catch (JSONException ex) {
            Logger.getLogger(ConversationEndHandler.class.getName()).log(Level.SEVERE, null, ex);
            // A reply without a result code still fails the request that its id names.
            ListenerUtil.notifyError(-1, "", RequestRegistry.statusListeners.get(request.optInt("requestId")));
        }
    }

    @Override
    public void handle(JsonRequest request, MilatroClient milatroClient) {
        milatroClient.getWorkerExecutor().execute(() ->
        {
            handleEndConversationResponse(request, milatroClient);
        });
    }

}
