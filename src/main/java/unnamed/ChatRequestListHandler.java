/*
 * Parses the reply on the client's worker executor and turns each entry of its requests array into
 * a ChatRequest owned by the current user. Each one is written into client.chatRequests, a map
 * shared with other handlers, before the callback sees the list. A non-zero r skips the map and
 * reaches the callback as an error with a fixed message.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.ChannelType;
import com.milatro.messaging.ChatRequest;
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
 * Handles the reply to a chat-requests request: the chat requests waiting for the current user.
 * Each one is built and kept by conversation id as ChatTransferRequestHandler does, and the list,
 * in the server's order, goes to the callback registered under requestId (after login that is a
 * ChatRequestsHandler, which announces them).
 */
public final class ChatRequestListHandler extends RequestHandler {

    @Override
    public final void handle(JsonRequest request, MilatroClient client) {
        client.getWorkerExecutor().execute(() -> handleChatRequests(request, client));
    }

    public static void handleChatRequests(JsonRequest request, MilatroClient client) {
        request.parse();
        try {
            int r = request.getInt("r");
            int requestId = request.getInt("requestId");
            // The listener is only read, not removed, so it stays in callbackListeners after this
            // reply.
            CallbackListener callbackListener = RequestRegistry.callbackListeners.get(requestId);
            if (r == 0) {
                List<ChatRequest> chatRequests = new ArrayList<>();
                JSONArray requests = request.optJSONArray("requests");
                // When this check skips the array, the callback still gets the empty list created
                // above.
                if (!StringUtils.isEmpty(requests)) {
                    for (int i = 0; i < requests.length(); i++) {
                        // An entry that is not an object throws here and ends in the catch below.
                        // Requests stored by earlier iterations stay in client.chatRequests, but
                        // the callback is never called.
                        JSONObject item = requests.getJSONObject(i);
                        ChatRequest chatRequest = new ChatRequest();
                        chatRequest.convId = item.optString("convId", null);
                        chatRequest.customerId = item.optString("customerId", null);
                        // The owner is the signed-in user; the entry's from field becomes the
                        // sender instead.
                        chatRequest.userId = client.getUserId();
                        chatRequest.customerName = item.optString("customerName", null);
                        chatRequest.channelType = ChannelType.getType(item.optInt("channelType"));
                        // Every entry is marked TRANSFER, whatever the item holds.
                        chatRequest.requestType = ChatRequest.RequestType.TRANSFER;
                        User user = new User(item.optString("from", null));
                        user.setName(item.optString("fromUsername", null));
                        user.setAvatarUrl(item.optString("fromAvatar", null));
                        chatRequest.from = user;
                        // A later entry with the same convId replaces the earlier one in the map,
                        // but both stay in the returned list.
                        client.chatRequests.put(chatRequest.convId, chatRequest);
                        chatRequests.add(chatRequest);
                    }
                }
                if (callbackListener != null) {
                    callbackListener.onSuccess(chatRequests);
                }
            } else if (callbackListener != null) {
                callbackListener.onError(new MilatroError(r, "Failed to load chat requests"));
            }
        } catch (JSONException e) {
            Logger.getLogger(ChatRequestListHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }
}
