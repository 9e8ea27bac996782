/*
 * Tests ConnectionManager.readPackets on a buffer that is fed one packet stream in pieces, as a
 * socket would deliver it. Two test handlers are registered in the shared static RequestHandler
 * registry: one records each body it gets and one throws. The test checks three things: whole
 * packets are dispatched in order, packets with no handler or a throwing handler do not stop the
 * ones after them, and an incomplete header or body is left unread in the buffer until more bytes
 * arrive.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import com.milatro.MilatroClient;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * ConnectionManager.readPackets and dispatchPacket over buffers as the socket hands them in.
 */
@RunWith(RobolectricTestRunner.class)
public class PacketIntakeTest {
    private static final short RECORDED = 901;
    private static final short THROWING = 902;

    private final List<String> handled = new CopyOnWriteArrayList<>();
    private final MilatroClient client = new MilatroClient(RuntimeEnvironment.getApplication());
    /**
     * Used only as the source passed to readPackets; the test never opens it.
     */
    private final SocketConnection socket = new SocketConnection(client.connectionManager, "127.0.0.1", 0, false, "", "", "", null);

    @After
    public void removeTestHandlers() {
        RequestHandler.registry.handlers.remove(RECORDED);
        RequestHandler.registry.handlers.remove(THROWING);
    }

    /**
     * Builds the layout readPackets expects: a zero short, the body length as a big-endian int
     * (ByteBuffer's default order), the type short, then the body. An 8-byte header plus
     * "{\"n\":1}" (7 bytes) gives a 15-byte packet.
     */
    private static byte[] packet(short type, String body) {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(8 + bytes.length).putShort((short) 0).putInt(bytes.length).putShort(type).put(bytes).array();
    }

    @Test
    public void wholePacketsGoInOrderAndPartialOnesWait() {
        RequestHandler.registry.handlers.put(RECORDED, new RequestHandler() {
            @Override
            public void handle(JsonRequest request, MilatroClient client) {
                // The empty packet is expected to show up as "empty", so a zero-length body
                // reaches the handler as a null body, not an empty array.
                handled.add(request.body == null ? "empty" : new String(request.body, StandardCharsets.UTF_8));
            }
        });
        RequestHandler.registry.handlers.put(THROWING, new RequestHandler() {
            @Override
            public void handle(JsonRequest request, MilatroClient client) {
                throw new IllegalStateException("handler failure");
            }
        });
        byte[] first = packet(RECORDED, "{\"n\":1}");
        byte[] unregistered = packet((short) 903, "{\"n\":0}");
        byte[] throwing = packet(THROWING, "{}");
        byte[] empty = packet(RECORDED, "");
        byte[] last = packet(RECORDED, "{\"n\":2}");
        ByteBuffer buffer = ByteBuffer.allocate(256);
        // Only 5 bytes of the last packet go in, fewer than its 8-byte header.
        buffer.put(first).put(unregistered).put(throwing).put(empty).put(last, 0, 5);
        buffer.flip();
        client.connectionManager.readPackets(socket, buffer);
        // A partial header stays in the buffer, starting at its header.
        assertEquals(5, buffer.remaining());
        // The packet with no handler and the one whose handler threw are both skipped, and the
        // empty packet after them is still handled.
        assertEquals(List.of("{\"n\":1}", "empty"), handled);

        // compact moves the 5 leftover bytes to the front, and 6 more make 11: the full 8-byte
        // header plus 3 of the 7 body bytes.
        buffer.compact().put(last, 5, 6).flip();
        client.connectionManager.readPackets(socket, buffer);
        // A header without its whole body waits too.
        assertEquals(11, buffer.remaining());
        assertEquals(2, handled.size());

        // The final 4 body bytes complete the 15-byte packet, so it is dispatched and nothing is
        // left.
        buffer.compact().put(last, 11, last.length - 11).flip();
        client.connectionManager.readPackets(socket, buffer);
        assertEquals(0, buffer.remaining());
        assertEquals(List.of("{\"n\":1}", "empty", "{\"n\":2}"), handled);
    }
}
