package unnamed;

/**
 * Holds the client's current socket connection; ConnectionManager repoints it on reconnect.
 */
public final class SocketHolder {
    public volatile SocketConnection connection;

    public SocketHolder(SocketConnection connection) {
        this.connection = connection;
    }
}
