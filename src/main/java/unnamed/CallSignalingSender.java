package unnamed;

import com.milatro.MilatroClient;
import com.milatro.messaging.Message;

/**
 * Sends the call responses and message reports that several classes share.
 */
public final class CallSignalingSender {

    /**
     * Answers a call with a SIP-like code (180 ringing, 200 answer, 486 busy) and a reason.
     */
    public static void sendCallResponse(MilatroClient client, int requestId, String callId, int code, String reason) {
        JsonRequest request = new JsonRequest(SignalType.CALL_RESPONSE);
        RequestParams.putIds(requestId, request, "requestId", "callId", callId);
        request.put("code", code);
        request.put("reason", reason);
        RequestSender sender = client.requestSender;
        if (sender != null) {
            sender.send(request);
        }
    }

    /**
     * Reports a message's state to the server. The message waits in pendingMessages under the
     * request id until MessageReportHandler reads the reply.
     */
    public static void sendReport(MilatroClient client, int requestId, Message message, int status) {
        client.pendingMessages.put(requestId, message);
        JsonRequest request = new JsonRequest(SignalType.MESSAGE_REPORT);
        RequestParams.putIds(requestId, request, "requestId", "convId", message.getConversationId());
        request.put("seq", message.getSequence());
        request.put("status", status);
        RequestSender sender = client.requestSender;
        if (sender != null) {
            sender.send(request);
        }
    }
}
