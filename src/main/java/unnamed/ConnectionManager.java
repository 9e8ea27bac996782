package unnamed;

import com.milatro.MilatroClient;
import com.milatro.common.event.EventManager;
import com.milatro.exception.MilatroError;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Connection manager of the client.
 *
 * It splits the received data into packets, dispatches them to their handlers,
 * and reconnects to the next server when the connection drops.
 */
public final class ConnectionManager {

    /** Whether the connection allows reconnect on dropped connection. */
    public boolean autoReconnect = true;

    /** Fields for calculating the time before next reconnection attempt */
    public final int baseRetryDelay = 500;
    /**
     * Delays are in milliseconds. The sequence is 500, 1000, 2000, 2000 and so on.
     */
    public final int maxRetryDelay = 2000;
    public int retryDelay = baseRetryDelay;

    /** Whether the failure after trying all servers has already been reported. */
    public boolean serversExhausted = false;

    /** The client associated with this connection. */
    public final MilatroClient client;

    public ConnectionManager(MilatroClient client) {
        this.client = client;
    }

    /**
     * Dispatch a packet to the appropriate handler via the handler registry.
     */
    public final void dispatchPacket(JsonRequest jsonRequest, SocketConnection connection) {
        // Only the null check is done under statusLock. The dispatch itself runs unlocked.
        synchronized (RequestRegistry.statusLock) {
            if (connection == null) {
                return;
            }
        }
        // Stamped for every packet, including types with no handler.
        connection.lastReceivedTime = System.currentTimeMillis();

        short type = jsonRequest.type;
        // Handlers are looked up by the 16-bit packet type. An unregistered type is dropped.
        RequestHandler handler = RequestHandler.registry.handlers.get(type);
        if (handler != null) {
            try {
                // An exception from handle is logged, and readPackets goes on with the rest of the
                // buffer.
                handler.handle(jsonRequest, client);
            } catch (Exception e) {
                Logger.getLogger(ConnectionManager.class.getName()).log(Level.SEVERE, null, e);
            }
        }
    }

    public final void reconnect(SocketConnection connection) {
        // The whole reconnect holds statusLock, including the sleep and the DNS lookup.
        // dispatchPacket's null check waits for it.
        synchronized (RequestRegistry.statusLock) {
            int serverIndex;
            String ip;
            String sip;

            if (connection == null) {
                return;
            }

            client.connected = false;
            EventManager.notifyDisconnected(client, autoReconnect);

            // Remember the failed server once the client has retried it.
            if (client.serverAttempts >= 2) {
                // The contains check keeps triedIps free of duplicates, so its size can be
                // compared with the server count.
                if (!ServerList.triedIps.contains(ServerList.currentServer.getIp())) {
                    ServerList.triedIps.add(ServerList.currentServer.getIp());
                }
                // Exhaustion is measured by distinct IPs. Error -100 is reported at most once,
                // because serversExhausted is never cleared in this class.
                if (ServerList.triedIps.size() == ServerList.servers.size()) {
                    // Server list has been exhausted, flag it.
                    if (!serversExhausted) {
                        serversExhausted = true;
                        EventManager.notifyConnectionError(client, new MilatroError(-100, "Failed to connect after retrying all servers"));
                    }
                }
            }

            // Retry timeouts with a maximum of 2 seconds wait
            if (autoReconnect) {
                try {
                    // An interrupt cuts the wait short and is logged, and the reconnect still goes
                    // ahead.
                    Thread.sleep(retryDelay);
                } catch (InterruptedException e) {
                    Logger.getLogger(ConnectionManager.class.getName()).log(Level.SEVERE, null, e);
                }
                // The delay doubles and is capped: 500, then 1000, then 2000, then it stays at
                // 2000.
                retryDelay = retryDelay * 2;
                if (retryDelay > maxRetryDelay) {
                    retryDelay = maxRetryDelay;
                }
                serverIndex = client.serverIndex;
                if (client.serverAttempts >= 2) {
                    // Move on to the next server, wrapping around to the first one.
                    if (serverIndex != -1 && serverIndex <= ServerList.servers.size() - 2) {
                        // With 3 servers the index moves 0 to 1, 1 to 2, and 2 back to 0. Index
                        // -1, the default server, also moves to 0.
                        serverIndex++;
                    } else {
                        serverIndex = 0;
                    }
                    client.serverIndex = serverIndex;
                    // Set to -1 so that the increment at the end brings it to 0 for the new
                    // server.
                    client.serverAttempts = -1;
                }
                ServerList.currentServer = serverIndex == -1 ? ServerList.defaultServer : ServerList.servers.get(serverIndex);
                ip = ServerList.currentServer.getIp();
                int port = ServerList.currentServer.getPort();
                sip = ServerList.currentServer.getSslAcceptedIP();
                String ipv4 = "";
                String ipv6 = "";
                try {
                    // When several addresses resolve, the last IPv4 and the last IPv6 are kept. A
                    // failed lookup leaves both empty, and the host string is used as it is.
                    InetAddress[] allByName = InetAddress.getAllByName(ip);
                    if (allByName != null) {
                        for (InetAddress address : allByName) {
                            if (address != null) {
                                if (address instanceof Inet4Address) {
                                    ipv4 = address.getHostAddress();
                                } else if (address instanceof Inet6Address) {
                                    ipv6 = address.getHostAddress();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.getLogger(ConnectionManager.class.getName()).log(Level.SEVERE, null, e);
                }
                boolean hasLocalIp = false;
                try {
                    Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
                    if (networkInterfaces != null) {
                        while (networkInterfaces.hasMoreElements()) {
                            Enumeration<InetAddress> inetAddrs = networkInterfaces.nextElement().getInetAddresses();
                            if (inetAddrs != null) {
                                while (inetAddrs.hasMoreElements()) {
                                    InetAddress inetAddr = inetAddrs.nextElement();
                                    String hostAddress = inetAddr.getHostAddress();
                                    if (hostAddress != null && !inetAddr.isLoopbackAddress() && hostAddress.length() < 17) {
                                        hasLocalIp = true;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.getLogger(ConnectionManager.class.getName()).log(Level.SEVERE, null, e);
                }
                // Use the IPv4 address when the device has a short non-loopback address, else the IPv6 one.
                if (hasLocalIp) {
                    // If the chosen family has no address, ip stays the configured host.
                    if (!StringUtils.isEmpty(ipv4)) {
                        ip = ipv4;
                    }
                } else {
                    if (!StringUtils.isEmpty(ipv6)) {
                        ip = ipv6;
                    }
                }
                // The new connection keeps the secure flag of the dropped one.
                boolean secure = connection.secure;
                SocketConnection openConnection = new SocketConnection(
                        this, ip, port, secure, sip,
                        client.token, client.deviceId, client.connectCallback);
                // The sender and holder are repointed before start, so they stop using the dropped
                // connection.
                client.connection = openConnection;
                RequestSender requestSender = client.requestSender;
                if (requestSender != null) {
                    requestSender.connection = openConnection;
                }
                SocketHolder socketHolder = client.socketHolder;
                if (socketHolder != null) {
                    socketHolder.connection = openConnection;
                }
                try {
                    // A failed start is only logged. serverAttempts is still incremented, so the attempt counts
                    // against this server.
                    openConnection.start();
                } catch (Exception e) {
                    Logger.getLogger(ConnectionManager.class.getName()).log(Level.SEVERE, null, e);
                }
                // serverAttempts counts attempts on the current server. At 2 or more, the next drop marks the
                // server as tried and moves on.
                client.serverAttempts++;
            } else {
                // Without autoReconnect the disconnect event is still sent, but no new connection
                // is made.
                return;
            }
        }
    }

    /**
     * Consumes whole packets only. A partial packet is left in the buffer, starting at its header.
     */
    public final void readPackets(SocketConnection connection, ByteBuffer buffer) {
        while (buffer.remaining() > 0) {
            // Header: 2 skipped bytes, 4-byte body length, 2-byte packet type.
            if (buffer.remaining() < 8) {
                // Fewer than 8 bytes: the method returns at the header start, and the caller must
                // keep these bytes for the next read.
                return;
            }
            // The mark lets an incomplete body rewind to the start of its header.
            buffer.mark();
            buffer.get(new byte[2]);
            // Big-endian unless the caller changed the byte order: 00 00 00 05 reads as 5, so the
            // packet is 8 + 5 = 13 bytes.
            int length = buffer.getInt();
            short type = buffer.getShort();
            JsonRequest jsonRequest = new JsonRequest(type);
            // A length of zero or less reads no body, and the packet is dispatched with its header
            // only.
            if (length > 0) {
                if (buffer.remaining() < length) {
                    buffer.reset();
                    return;
                }
                byte[] body = new byte[length];
                buffer.get(body);
                jsonRequest.body = body;
                jsonRequest.length = length;
            }
            dispatchPacket(jsonRequest, connection);
        }
    }
}
