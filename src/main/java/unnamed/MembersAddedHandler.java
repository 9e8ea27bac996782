package unnamed;

import com.milatro.MilatroClient;
import com.milatro.common.event.EventManager;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the reply to an add-members request. It reports the added users, then refetches the
 * conversation.
 */
public final class MembersAddedHandler extends RequestHandler {

    @Override
    public final void handle(final JsonRequest jsonRequest, final MilatroClient client) {
        client.getWorkerExecutor().execute(() -> handleMembersAdded(jsonRequest, client));
    }

    public final void handleMembersAdded(JsonRequest jsonRequest, final MilatroClient client) {
        jsonRequest.parse();
        try {
            final int code = jsonRequest.getInt("r");
            int requestId = jsonRequest.getInt("requestId");
            CallbackListener callback = RequestRegistry.callbackListeners.get(requestId);

            // Only code 0 is success here, unlike create, where 2 also counts.
            if (code == 0) {
                JSONArray addedArr = jsonRequest.getJSONArray("added");
                final List<User> addedUsers = new ArrayList<>();

                String convId = jsonRequest.getString("convId");
                // When no users are parsed, onSuccess still receives an empty list.
                if (!StringUtils.isEmpty(addedArr)) {
                    for (int i = 0; i < addedArr.length(); ++i) {
                        JSONObject obj = addedArr.getJSONObject(i);
                        String userId = obj.getString("user");
                        // Absent optional fields become empty strings.
                        String name = obj.optString("displayName");
                        String avatarUrl = obj.optString("avatarUrl");
                        String role = obj.optString("role");

                        User addedUser = new User(userId);
                        addedUser.setName(name);
                        addedUser.setAvatarUrl(avatarUrl);
                        addedUser.setRole(User.Role.getRole(role));
                        addedUsers.add(addedUser);
                    }
                }

                // The callback hears about the users before the refetch. The refetch runs whether
                // or not a callback exists.
                if (callback != null) {
                    callback.onSuccess(addedUsers);
                }

                // Only a successful fetch publishes an UPDATE change; a failed fetch reports
                // nothing.
                client.getConversationFromServer(convId, new CallbackListener<Conversation>() {
                    @Override
                    public void onSuccess(Conversation conversation) {
                        MilatroChange milatroChange = new MilatroChange(MilatroChange.Type.UPDATE, conversation);
                        EventManager.notifyChange(client, milatroChange);
                    }
                });
            } else {
                // The server's message becomes the error text.
                String message = jsonRequest.getString("message");

                if (callback != null) {
                    MilatroError error = new MilatroError(code, message);
                    callback.onError(error);
                }
            }

        } catch (JSONException e) {
            Logger.getLogger(MembersAddedHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }
}
