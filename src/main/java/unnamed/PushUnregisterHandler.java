/*
 * Handles the server's answer to a push-token unregister request. On success it prunes the
 * push_unregister list kept in TokenStore, dropping entries for the current package, project and
 * user. On failure it maps the code to a message. The pending StatusListener is then told of the
 * result, but only when the reply's projectId and userId match the client.
 */
package unnamed;

import android.content.Context;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * PushUnregisterHandler - handles unregister push notification response.
 */
public final class PushUnregisterHandler extends RequestHandler {
    public static void handleUnregisterPushResponse(JsonRequest request, MilatroClient client) {
        request.parse();
        try {
            int r = request.getInt("r");
            int requestId = request.getInt("requestId");
            String message = "";
            boolean success = false;
            if (r == 0) {
                // success is set before the stored list is touched, so a failure while rewriting
                // the list still ends in onSuccess.
                success = true;
                Context context = client.context;
                // Obtain the shared store before reading its preferences.
                TokenStore.getInstance(context);
                String pushJson = TokenStore.preferences.getString("push_unregister", null);
                if (pushJson != null) {
                    try {
                        org.json.JSONArray jsonArray = new org.json.JSONArray(pushJson);
                        org.json.JSONArray tempJsonArray = new org.json.JSONArray();
                        // Entries are keyed as package.project.user, for example
                        // com.example.app.7.u1 for package com.example.app, project 7 and user u1.
                        String userName = context.getPackageName() + "." + client.getProjectId() + "." + client.getUserId();
                        // Walking from the last index keeps every entry whose user_name differs,
                        // but stores the kept entries in reverse order. An entry without user_name
                        // throws and leaves the stored value unchanged.
                        for (int i = jsonArray.length() - 1; i >= 0; i--) {
                            org.json.JSONObject jsonObject = jsonArray.getJSONObject(i);
                            if (!jsonObject.getString("user_name").equals(userName)) {
                                tempJsonArray.put(jsonObject);
                            }
                        }
                        // A non-empty remainder replaces the stored list; otherwise the key is
                        // removed outright.
                        if (!StringUtils.isEmpty(tempJsonArray)) {
                            TokenStore.getInstance(context);
                            TokenStore.editor.putString("push_unregister", tempJsonArray.toString());
                            TokenStore.editor.commit();
                        } else {
                            TokenStore.getInstance(context);
                            TokenStore.editor.remove("push_unregister");
                            TokenStore.editor.commit();
                        }
                    } catch (org.json.JSONException e) {
                        Logger.getLogger(PushUnregisterHandler.class.getName())
                                .log(Level.SEVERE, null, e);
                    }
                }
            } else {
                // Codes other than 1 and 2 keep an empty message.
                if (r == 1) {
                    message = "Fail to unregister push token. Package name is not configured.";
                } else if (r == 2) {
                    message = "Fail to unregister push token. Device token does not exist.";
                }
            }
            // Check project/user matches current client
            int projectId = request.optInt("projectId");
            String userId = request.optString("userId");
            // A reply for another project or user notifies nobody.
            if (projectId == client.getProjectId() && userId.equals(client.getUserId())) {
                com.milatro.listener.StatusListener statusListener =
                        RequestRegistry.statusListeners.get(requestId);
                if (statusListener != null) {
                    if (success) {
                        statusListener.onSuccess();
                    } else {
                        statusListener.onError(new MilatroError(r, message));
                    }
                }
            }
        } catch (org.json.JSONException e) {
            Logger.getLogger(PushUnregisterHandler.class.getName())
                    .log(Level.SEVERE, null, e);
        }
    }

    @Override
    public final void handle(JsonRequest request, MilatroClient client) {
        client.getWorkerExecutor().execute(() -> PushUnregisterHandler.handleUnregisterPushResponse(request, client));
    }
}
