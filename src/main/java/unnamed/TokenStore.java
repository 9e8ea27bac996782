package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lưu token vào SharedPreferences.
 */
public final class TokenStore {
    /**
     * volatile makes double-checked locking see a fully built instance from any thread.
     */
    public static volatile TokenStore instance;

    public static SharedPreferences preferences;

    public static SharedPreferences.Editor editor;

    /**
     * The context is used only on the first call; preferences and editor are set once, before the
     * instance, so a thread that sees the instance also sees them.
     */
    public static TokenStore getInstance(Context context) {
        if (instance == null) {
            synchronized (StoreLock.class) {
                if (instance == null) {
                    preferences = context.getSharedPreferences("com.milatro.android.sdk", Context.MODE_PRIVATE);
                    editor = preferences.edit();
                    instance = new TokenStore();
                }
            }
        }
        return instance;
    }

    /**
     * getInstance must have run first, since editor is set there. The value is stored as JSON with
     * "token" and "status". commit writes synchronously on the calling thread.
     */
    public static void saveToken(String key, String token, String valueToRefresh) {
        String jsonTokenObj = null;

        JSONObject json = new JSONObject();
        try {
            json.put("token", token);
            json.put("status", valueToRefresh);
            jsonTokenObj = json.toString();
        } catch (JSONException ex) {
            Logger.getLogger(TokenStore.class.getName()).log(Level.SEVERE, null, ex);
        }

        editor.putString(key, jsonTokenObj);
        editor.commit();
    }
}
