package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Message;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

/**
 * Handler xử lý phản hồi gửi báo cáo tin nhắn.
 *
 * <p>Gọi listener nếu có, cập nhật ConversationDatabase (type=2) theo tin nhắn
 * đang chờ của request, sau đó làm mới conversation từ server.
 */
public final class MessageReportHandler extends RequestHandler {
    /**
     * Handling runs later on the worker executor.
     */
    @Override
    public final void handle(JsonRequest message, MilatroClient milatroClient) {
        milatroClient.getWorkerExecutor().execute(() -> handleReportResponse(message, milatroClient));
    }

    /**
     * Runs on the database executor; DELIVERED is the mark type, with the message's sequence,
     * conversation and type value.
     */
    public static void saveMessageReport(MilatroClient client, Message message) {
        ConversationDatabase.getInstance(client.context).updateSeq(Message.State.DELIVERED.getValue(), message.getSequence(), message.getConversationId(), client.getUserId(), message.getMsgType().getValue());
    }

    /**
     * When r is 0, the listener succeeds first; then the request's pending message is saved, its
     * conversation is refreshed, and the entry is removed. On failure the entry stays and the
     * error code is always -1, whatever r was.
     */
    public final void handleReportResponse(JsonRequest jsonMessage, MilatroClient client) {
        jsonMessage.parse();

        try {
            int r = jsonMessage.getInt("r");
            int requestId = jsonMessage.getInt("requestId");

            StatusListener listener = RequestRegistry.statusListeners.get(requestId);

            if (r == 0) {
                if (listener != null) {
                    listener.onSuccess();
                }

                Message message = client.pendingMessages.get(requestId);

                if (message != null) {
                    client.getDatabaseExecutor().execute(() -> {
                        saveMessageReport(client, message);
                    });
                    // The refreshed conversation is broadcast as an UPDATE change by
                    // ConversationUpdateListener.
                    client.getConversationFromServer(message.getConversationId(), new ConversationUpdateListener(client));
                    client.pendingMessages.remove(requestId);
                }
            } else if (listener != null) {
                listener.onError(new MilatroError(-1, "Failed to send a message report."));
            }
        } catch (JSONException ex) {
            Logger.getLogger(MessageReportHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
