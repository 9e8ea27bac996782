/*
 * Handles a user event for a conversation on a worker thread: it builds a User from userId and an
 * optional displayName, fetches the conversation from the server by convId, and passes both to
 * EventManager.notifyUserEvent with false as the flag.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.common.event.EventManager;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class ConversationUserHandler extends RequestHandler {
   @Override
   public final void handle(JsonRequest request, MilatroClient client) {
      client.getWorkerExecutor().execute(() -> this.processUserEvent(request, client));
   }

   public final void processUserEvent(JsonRequest request, MilatroClient client) {
      request.parse();

      try {
         final String convId = request.getString("convId");
         String userId = request.getString("userId");
         String displayName = request.optString("displayName");
         final User user = new User(userId);
         // The name is set only when displayName is non-empty.
         if (!StringUtils.isEmpty(displayName)) {
            user.setName(displayName);
         }

         client.getConversationFromServer(convId, new CallbackListener() {
            @Override
            public final void onSuccess(Object result) {
               Conversation conversation = (Conversation) result;
               // A null result from the fetch sends no event.
               if (conversation != null) {
                  EventManager.notifyUserEvent(client, false, conversation, user);
               }

            }
         });
      } catch (JSONException e) {
         // A missing convId or userId ends here without any fetch.
         Logger.getLogger(ConversationUserHandler.class.getName()).log(Level.SEVERE, null, e);
      }

   }
}
