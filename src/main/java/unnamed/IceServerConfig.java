package unnamed;

/**
 * One ICE server that the signalling server handed out: its url and credentials.
 */
public final class IceServerConfig {
    public final String url;
    public final String username;
    public final String password;

    public IceServerConfig(String url, String username, String password) {
        this.url = url;
        this.username = username;
        this.password = password;
    }
}
