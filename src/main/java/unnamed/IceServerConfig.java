package unnamed;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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

    /**
     * Reads urls, username and credential of each entry of a packet's iceServers array; a
     * missing array gives none.
     */
    public static List<IceServerConfig> readAll(JSONArray iceServers) throws JSONException {
        List<IceServerConfig> configs = new LinkedList<>();
        for (int i = 0; iceServers != null && i < iceServers.length(); i++) {
            JSONObject iceServer = iceServers.getJSONObject(i);
            configs.add(new IceServerConfig(iceServer.getString("urls"), iceServer.getString("username"), iceServer.getString("credential")));
        }
        return configs;
    }
}
