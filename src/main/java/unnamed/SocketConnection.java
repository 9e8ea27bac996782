package unnamed;

import com.milatro.MilatroClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLSocketFactory;

/**
 * One socket to the server. start opens it on its own thread (TLS when secure), logs in with the
 * token, then reads: every read is appended to a buffer that ConnectionManager.readPackets
 * consumes, and a partial packet stays in the buffer for the next read. A failed connect or a
 * dropped socket hands the connection to ConnectionManager.reconnect.
 */
public final class SocketConnection {
    private static final int CONNECT_TIMEOUT_MS = 10000;

    public final ConnectionManager connectionManager;
    public final String ip;
    public final int port;
    public final boolean secure;
    public final String sslAcceptedIp;
    public final String token;
    public final String deviceId;
    public final MilatroClient.ClientConnectCallback connectCallback;
    /** When the last packet arrived, stamped by ConnectionManager.dispatchPacket. */
    public volatile long lastReceivedTime;
    public volatile Socket socket;
    private OutputStream output;

    public SocketConnection(ConnectionManager connectionManager, String ip, int port, boolean secure,
                            String sslAcceptedIp, String token, String deviceId,
                            MilatroClient.ClientConnectCallback connectCallback) {
        this.connectionManager = connectionManager;
        this.ip = ip;
        this.port = port;
        this.secure = secure;
        this.sslAcceptedIp = sslAcceptedIp;
        this.token = token;
        this.deviceId = deviceId;
        this.connectCallback = connectCallback;
    }

    public void start() {
        Thread thread = new Thread(this::run, "milatro-socket-" + ip + ":" + port);
        thread.setDaemon(true);
        thread.start();
    }

    private void run() {
        try {
            Socket opened = secure ? SSLSocketFactory.getDefault().createSocket() : new Socket();
            socket = opened;
            opened.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS);
            synchronized (this) {
                output = opened.getOutputStream();
            }
            login();
            InputStream input = opened.getInputStream();
            ByteBuffer buffer = ByteBuffer.allocate(64 * 1024);
            byte[] chunk = new byte[16 * 1024];
            int read;
            while ((read = input.read(chunk)) != -1) {
                if (buffer.remaining() < read) {
                    ByteBuffer larger = ByteBuffer.allocate(Math.max(buffer.capacity() * 2, buffer.position() + read));
                    buffer.flip();
                    larger.put(buffer);
                    buffer = larger;
                }
                buffer.put(chunk, 0, read);
                buffer.flip();
                connectionManager.readPackets(this, buffer);
                // What readPackets left is the start of a partial packet; keep it for the next read.
                buffer.compact();
            }
        } catch (IOException e) {
            Logger.getLogger(SocketConnection.class.getName()).log(Level.INFO, "Socket to " + ip + ":" + port + " closed", e);
        }
        closeSocket();
        connectionManager.reconnect(this);
    }

    /**
     * Sends the token with this device's id; LoginResponseHandler reads the reply.
     */
    private void login() {
        int requestId;
        synchronized (RequestRegistry.counterLock) {
            requestId = ++RequestRegistry.requestIdSeed;
        }
        JsonRequest request = new JsonRequest(SignalType.LOGIN);
        RequestParams.putIds(requestId, request, "requestId", "token", token);
        request.put("deviceId", deviceId);
        sendRequest(request);
    }

    /**
     * Writes the request as one packet. Nothing is sent before the socket is open.
     */
    public synchronized void sendRequest(JsonRequest request) {
        if (output == null) {
            return;
        }
        try {
            output.write(RequestSender.toPacket(request));
            output.flush();
        } catch (IOException e) {
            Logger.getLogger(SocketConnection.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    private void closeSocket() {
        try {
            Socket current = socket;
            if (current != null) {
                current.close();
            }
        } catch (IOException e) {
            Logger.getLogger(SocketConnection.class.getName()).log(Level.SEVERE, null, e);
        }
    }
}
