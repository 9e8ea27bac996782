package unnamed;

import com.milatro.MilatroClient;

/**
 * Handler trả lời PING: gửi một request PING mới qua RequestSender của client.
 */
public final class PingHandler extends RequestHandler {
    /**
     * Every incoming PING is answered with a new PING; nothing is sent while the client has no request sender.
     */
    @Override
    public final void handle(JsonRequest message, MilatroClient milatroClient) {
        JsonRequest ping = new JsonRequest(SignalType.PING);
        RequestSender sender = milatroClient.requestSender;

        if (sender != null) {
            sender.send(ping);
        }
    }
}
