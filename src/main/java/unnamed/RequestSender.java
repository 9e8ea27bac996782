package unnamed;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Sends requests over the client's current connection. ConnectionManager repoints it on
 * reconnect, so a request always goes to the live socket.
 */
public final class RequestSender {
    public volatile SocketConnection connection;

    public RequestSender(SocketConnection connection) {
        this.connection = connection;
    }

    /**
     * Sends the request; nothing is sent while there is no connection.
     */
    public void send(JsonRequest request) {
        SocketConnection current = connection;
        if (current != null) {
            current.sendRequest(request);
        }
    }

    /**
     * A packet: 2 bytes that the reader skips, the body length as a 4-byte big-endian int, the
     * 2-byte type, then the body as UTF-8 JSON.
     */
    public static byte[] toPacket(JsonRequest request) {
        byte[] body = request.json != null ? request.json.toString().getBytes(StandardCharsets.UTF_8) : new byte[0];
        ByteBuffer packet = ByteBuffer.allocate(8 + body.length);
        packet.putShort((short) 0);
        packet.putInt(body.length);
        packet.putShort(request.type);
        packet.put(body);
        return packet.array();
    }
}
