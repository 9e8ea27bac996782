package unnamed;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The servers the client may connect to, as the app set them. The default server is the first
 * one; ConnectionManager moves currentServer along the list when a server fails, and records the
 * address of each server it gave up on in triedIps.
 */
public final class ServerList {
    public static final List<Server> servers = new CopyOnWriteArrayList<>();
    public static volatile Server defaultServer;
    public static volatile Server currentServer;
    public static final List<String> triedIps = new CopyOnWriteArrayList<>();

    /**
     * Replaces the list; the first server becomes the default and current one.
     */
    public static void setServers(List<Server> list) {
        servers.clear();
        servers.addAll(list);
        triedIps.clear();
        defaultServer = list.isEmpty() ? null : list.get(0);
        currentServer = defaultServer;
    }

    /**
     * One server: host, port, whether it speaks TLS, and the address its certificate is
     * accepted for.
     */
    public static final class Server {
        private final String ip;
        private final int port;
        private final boolean secure;
        private final String sslAcceptedIP;

        public Server(String ip, int port, boolean secure, String sslAcceptedIP) {
            this.ip = ip;
            this.port = port;
            this.secure = secure;
            this.sslAcceptedIP = sslAcceptedIP;
        }

        public String getIp() {
            return ip;
        }

        public int getPort() {
            return port;
        }

        public boolean isSecure() {
            return secure;
        }

        public String getSslAcceptedIP() {
            return sslAcceptedIP;
        }
    }
}
