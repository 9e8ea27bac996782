package unnamed;

import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One packet: its 16-bit type, the raw body bytes as read from the socket, and the body as a
 * JSON object. An outgoing request is built with put; an incoming one is read with parse and the
 * getters.
 */
public final class JsonRequest {
    public final short type;
    /** The raw body as ConnectionManager read it, null for a packet without a body. */
    public byte[] body;
    public int length;
    /** The body as JSON: filled by put, or by parse from body. Null when the body did not parse. */
    public JSONObject json = new JSONObject();

    public JsonRequest(short type) {
        this.type = type;
    }

    public void put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            Logger.getLogger(JsonRequest.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    /**
     * Parses body as UTF-8 JSON into json. A packet without a body keeps its json.
     */
    public void parse() {
        if (body == null) {
            return;
        }
        try {
            json = new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            json = null;
            Logger.getLogger(JsonRequest.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    private JSONObject parsed() throws JSONException {
        if (json == null) {
            throw new JSONException("The body did not parse");
        }
        return json;
    }

    public int getInt(String key) throws JSONException {
        return parsed().getInt(key);
    }

    public long getLong(String key) throws JSONException {
        return parsed().getLong(key);
    }

    public String getString(String key) throws JSONException {
        return parsed().getString(key);
    }

    public boolean getBoolean(String key) throws JSONException {
        return parsed().getBoolean(key);
    }

    public JSONArray getJSONArray(String key) throws JSONException {
        return parsed().getJSONArray(key);
    }

    /**
     * Returns the value, or null when the key is absent.
     */
    public Object get(String key) throws JSONException {
        return parsed().opt(key);
    }

    public String optString(String key) {
        return optString(key, "");
    }

    public String optString(String key, String fallback) {
        return json != null ? json.optString(key, fallback) : fallback;
    }

    public int optInt(String key) {
        return json != null ? json.optInt(key) : 0;
    }

    public long optLong(String key) {
        return json != null ? json.optLong(key) : 0;
    }

    public boolean optBoolean(String key) {
        return json != null && json.optBoolean(key);
    }

    public JSONObject optJSONObject(String key) {
        return json != null ? json.optJSONObject(key) : null;
    }

    public JSONArray optJSONArray(String key) {
        return json != null ? json.optJSONArray(key) : null;
    }

    @Override
    public String toString() {
        return "JsonRequest{type=" + type + ", json=" + json + "}";
    }
}
