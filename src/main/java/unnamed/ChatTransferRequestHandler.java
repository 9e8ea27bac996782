/*
 * Turns a server notice that a chat is being transferred to this user into a TRANSFER ChatRequest.
 * It stores the request in the client's chatRequests under its convId and raises a chat-request
 * event. The work runs on the client's worker executor.
 */
package unnamed;

import com.milatro.MilatroClient;

/**
 * ChatTransferRequestHandler - handles transfer request.
 */
public final class ChatTransferRequestHandler extends RequestHandler {

    /**
     * Handles transfer request from the server.
     */
    public static void handleTransferRequest(JsonRequest request, MilatroClient milatroClient) {
        request.parse();
        String convId = null;
        // Each string field falls back to null both when the body did not decode to JSON and when
        // the key is absent.
        if (request.json != null) convId = request.json.optString("convId", null);
        String customerId = null;
        if (request.json != null) customerId = request.json.optString("customerId", null);
        String customerName = null;
        if (request.json != null) customerName = request.json.optString("customerName", null);
        int channelType = request.optInt("channelType");
        String from = null;
        if (request.json != null) from = request.json.optString("from", null);
        String fromUsername = null;
        if (request.json != null) fromUsername = request.json.optString("fromUsername", null);
        String fromAvatar = null;
        if (request.json != null) fromAvatar = request.json.optString("fromAvatar", null);

        com.milatro.messaging.ChatRequest chatRequest = new com.milatro.messaging.ChatRequest();
        chatRequest.convId = convId;
        chatRequest.customerId = customerId;
        // The receiving user is the client's own user, while the customer and the sender come from
        // the notice.
        chatRequest.userId = milatroClient.getUserId();
        chatRequest.customerName = customerName;
        chatRequest.channelType = com.milatro.messaging.ChannelType.getType(channelType);
        chatRequest.requestType = com.milatro.messaging.ChatRequest.RequestType.TRANSFER;

        // The sender is rebuilt as a User from the from id, with the name and avatar taken from
        // fromUsername and fromAvatar.
        com.milatro.messaging.User user = new com.milatro.messaging.User(from);
        user.setName(fromUsername);
        user.setAvatarUrl(fromAvatar);
        chatRequest.from = user;

        milatroClient.chatRequests.put(convId, chatRequest);
        // The request is stored before the event, so it is already kept when the event is raised.
        com.milatro.common.event.EventManager.notifyChatRequest(milatroClient, chatRequest);
    }

    @Override
    public final void handle(JsonRequest request, MilatroClient client) {
        client.getWorkerExecutor().execute(() -> ChatTransferRequestHandler.handleTransferRequest(request, client));
    }
}
