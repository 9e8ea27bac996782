/*
 * Stand-in for the chat part of the signalling server: a conversation store and the chat
 * requests waiting for each user, both filled by a test, answered from when a client asks.
 */
package stubserver;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.SignalType;

public final class ChatService {
    /** Conversations by convId, as the JSON objects that a conversation list carries. */
    private final Map<String, JSONObject> conversations = new ConcurrentHashMap<>();
    /** The chat requests waiting for each user, in the order they were put. */
    private final Map<String, List<JSONObject>> chatRequests = new ConcurrentHashMap<>();

    static void install(StubServer server) {
        ChatService service = new ChatService();
        server.chatService = service;
        server.on(SignalType.CONVERSATION_LIST, (from, body) -> {
            // One conversation by convId (an empty list when the store has none), or without a
            // convId every stored conversation.
            JSONArray list = new JSONArray();
            String convId = body.optString("convId");
            for (JSONObject conversation : service.conversations.values()) {
                if (convId.isEmpty() || convId.equals(conversation.optString("convId"))) {
                    list.put(conversation);
                }
            }
            server.reply(from, SignalType.CONVERSATION_LIST, body.getInt("requestId"), 0,
                    new JSONObject().put("listConvs", list));
        });
        server.on(SignalType.MESSAGE_REPORT, (from, body) -> {
            // A report moves the reporter's mark in the stored conversation: status 1 the received
            // mark, 2 the seen mark.
            JSONObject conversation = service.conversations.get(body.optString("convId"));
            JSONArray participants = conversation != null ? conversation.optJSONArray("participants") : null;
            for (int i = 0; participants != null && i < participants.length(); i++) {
                JSONObject participant = participants.getJSONObject(i);
                if (participant.optString("user").equals(from.userId)) {
                    String mark = body.optInt("status") == 2 ? "lastMsgSeqSeen" : "lastMsgSeqReceived";
                    participant.put(mark, Math.max(participant.optLong(mark), body.optLong("seq")));
                }
            }
            server.reply(from, SignalType.MESSAGE_REPORT, body.getInt("requestId"), 0, null);
        });
        server.on(SignalType.CHAT_REQUESTS, (from, body) -> {
            JSONArray requests = new JSONArray(service.chatRequests.getOrDefault(from.userId, List.of()));
            server.reply(from, SignalType.CHAT_REQUESTS, body.getInt("requestId"), 0,
                    new JSONObject().put("requests", requests));
        });
    }

    /** Stores a conversation (keyed by its convId), replacing one with the same id. */
    public void putConversation(JSONObject conversation) {
        conversations.put(conversation.optString("convId"), conversation);
    }

    /** Adds a chat request waiting for the user; it is sent when the user asks, after login. */
    public void putChatRequest(String userId, JSONObject request) {
        chatRequests.computeIfAbsent(userId, key -> new CopyOnWriteArrayList<>()).add(request);
    }
}
