/*
 * Stand-in for the signalling and media server, which can't be had here. It listens on a free
 * loopback port, speaks the SDK's packet format (2 skipped bytes, a 4-byte big-endian body
 * length, a 2-byte type, then UTF-8 JSON) and answers each request from what the request holds.
 * Area services (CallService, PeerCallService, RoomService, ChatService) register their handlers.
 */
package stubserver;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import unnamed.SignalType;

public final class StubServer {
    /** How often the server sends each logged-in user a PING. */
    private static final long PING_PERIOD_MS = 1000;

    /** Handles one kind of request from a session. */
    public interface PacketHandler {
        void handle(Session from, JSONObject body) throws Exception;
    }

    private final Map<Short, PacketHandler> handlers = new ConcurrentHashMap<>();
    private final Map<Short, List<JSONObject>> receivedByType = new ConcurrentHashMap<>();
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private volatile ServerSocket serverSocket;
    private volatile Timer pingTimer;
    private volatile Thread acceptThread;
    private int port;

    public CallService callService;
    public PeerCallService peerCallService;
    public RoomService roomService;
    public ChatService chatService;

    public StubServer() {
        on(SignalType.LOGIN, this::login);
        // The client answers every PING with a PING; those answers need nothing.
        on(SignalType.PING, (from, body) -> {
        });
        on(SignalType.CUSTOM_MESSAGE, this::forwardCustomMessage);
        CallService.install(this);
        PeerCallService.install(this);
        RoomService.install(this);
        ChatService.install(this);
    }

    public void on(short type, PacketHandler handler) {
        handlers.put(type, handler);
    }

    /** Starts on a free loopback port. */
    public void start() throws IOException {
        start(0);
    }

    /** Starts on the given loopback port, as after a stop. */
    public synchronized void start(int requestedPort) throws IOException {
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort));
        serverSocket = socket;
        port = socket.getLocalPort();
        acceptThread = new Thread(() -> acceptLoop(socket), "stub-server-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
        pingTimer = new Timer("stub-server-ping", true);
        pingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                for (Session session : sessions) {
                    if (session.userId != null) {
                        session.send(SignalType.PING, new JSONObject());
                    }
                }
            }
        }, PING_PERIOD_MS, PING_PERIOD_MS);
    }

    public int getPort() {
        return port;
    }

    /** Closes the listening socket and every session; the clients see their sockets drop. */
    public synchronized void stop() {
        if (pingTimer != null) {
            pingTimer.cancel();
        }
        try {
            if (serverSocket != null) {
                serverSocket.close();
                // The port is free only once the accepting thread has left accept.
                acceptThread.join();
            }
        } catch (IOException | InterruptedException e) {
            Logger.getLogger(StubServer.class.getName()).log(Level.SEVERE, null, e);
        }
        for (Session session : sessions) {
            session.close();
        }
        sessions.clear();
    }

    /** Every request of that type received so far, oldest first. */
    public List<JSONObject> received(short type) {
        return new ArrayList<>(receivedByType.computeIfAbsent(type, key -> new CopyOnWriteArrayList<>()));
    }

    /** The latest logged-in session of the user, or null. */
    public Session sessionOf(String userId) {
        Session found = null;
        for (Session session : sessions) {
            if (userId != null && userId.equals(session.userId)) {
                found = session;
            }
        }
        return found;
    }

    /** Sends a packet to a connected user; false when the user is not connected. */
    public boolean sendTo(String userId, short type, JSONObject body) {
        Session session = sessionOf(userId);
        if (session == null) {
            return false;
        }
        session.send(type, body);
        return true;
    }

    /** Replies to a request with its request id, the result code and any other fields. */
    public void reply(Session session, short type, int requestId, int r, JSONObject extra) throws Exception {
        JSONObject body = extra != null ? extra : new JSONObject();
        body.put("requestId", requestId);
        body.put("r", r);
        session.send(type, body);
    }

    private void acceptLoop(ServerSocket socket) {
        while (!socket.isClosed()) {
            try {
                Session session = new Session(socket.accept());
                sessions.add(session);
                Thread reader = new Thread(session::readLoop, "stub-server-session");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                // The socket was closed by stop.
                return;
            }
        }
    }

    /**
     * Logs a user in: the token names the user. An empty token is refused.
     */
    private void login(Session from, JSONObject body) throws Exception {
        String token = body.optString("token");
        int requestId = body.optInt("requestId");
        if (token.isEmpty()) {
            reply(from, SignalType.LOGIN, requestId, 2, new JSONObject().put("message", "The token is empty"));
            return;
        }
        from.userId = token;
        from.deviceId = body.optString("deviceId");
        JSONObject user = new JSONObject().put("userId", token).put("displayName", token).put("projectId", 1);
        reply(from, SignalType.LOGIN, requestId, 0, user);
    }

    /** Passes a custom message on to its receiver, who sees who sent it. */
    private void forwardCustomMessage(Session from, JSONObject body) throws Exception {
        JSONObject forwarded = new JSONObject().put("fromUser", from.userId).put("message", body.get("message"));
        boolean delivered = sendTo(body.optString("toUserId"), SignalType.CUSTOM_MESSAGE_RECEIVED, forwarded);
        JSONObject extra = delivered ? null : new JSONObject().put("message", "The user is not connected");
        reply(from, SignalType.CUSTOM_MESSAGE, body.optInt("requestId"), delivered ? 0 : 1, extra);
    }

    private void dispatch(Session from, short type, JSONObject body) {
        receivedByType.computeIfAbsent(type, key -> new CopyOnWriteArrayList<>()).add(body);
        PacketHandler handler = handlers.get(type);
        if (handler == null) {
            return;
        }
        try {
            handler.handle(from, body);
        } catch (Exception e) {
            Logger.getLogger(StubServer.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    /** One client's socket: its logged-in user and device, read on its own thread. */
    public final class Session {
        private final Socket socket;
        public volatile String userId;
        public volatile String deviceId;

        Session(Socket socket) {
            this.socket = socket;
        }

        public synchronized void send(short type, JSONObject body) {
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            ByteBuffer packet = ByteBuffer.allocate(8 + bytes.length);
            packet.putShort((short) 0).putInt(bytes.length).putShort(type).put(bytes);
            try {
                OutputStream output = socket.getOutputStream();
                output.write(packet.array());
                output.flush();
            } catch (IOException e) {
                close();
            }
        }

        void readLoop() {
            try {
                DataInputStream input = new DataInputStream(socket.getInputStream());
                while (true) {
                    input.skipBytes(2);
                    int length = input.readInt();
                    short type = input.readShort();
                    byte[] bytes = new byte[Math.max(length, 0)];
                    input.readFully(bytes);
                    String text = new String(bytes, StandardCharsets.UTF_8);
                    dispatch(this, type, text.isEmpty() ? new JSONObject() : new JSONObject(text));
                }
            } catch (Exception e) {
                close();
            }
        }

        void close() {
            sessions.remove(this);
            try {
                socket.close();
            } catch (IOException e) {
                Logger.getLogger(StubServer.class.getName()).log(Level.SEVERE, null, e);
            }
        }
    }
}
