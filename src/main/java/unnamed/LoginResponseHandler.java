package unnamed;

import com.milatro.MilatroClient;
import com.milatro.UserRegistrationListener;
import com.milatro.common.event.EventManager;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.User;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

/**
 * Handles the login reply. On success the client takes the user id and project id, is marked
 * connected, starts its retry delay and server attempts over, hears of the chat requests waiting
 * for it, and the app is told through UserRegistrationListener. A refused login reaches the app
 * as an error with the server's code and message, and the client stays unconnected.
 */
public final class LoginResponseHandler extends RequestHandler {
    @Override
    public final void handle(JsonRequest request, MilatroClient client) {
        client.getWorkerExecutor().execute(() -> handleLogin(request, client));
    }

    public static void handleLogin(JsonRequest request, MilatroClient client) {
        request.parse();
        try {
            int r = request.getInt("r");
            MilatroClient.ClientConnectCallback callback = client.connectCallback;
            if (r != 0) {
                MilatroError error = new MilatroError(r, request.optString("message"));
                if (callback != null) {
                    new UserRegistrationListener(callback, new User(client.userId)).onError(error);
                }
                return;
            }
            client.userId = request.getString("userId");
            client.projectId = request.optInt("projectId");
            client.connected = true;
            ConnectionManager connectionManager = client.connectionManager;
            // The delay grows only while reconnecting, so a grown delay tells a reconnect apart.
            boolean reconnected = connectionManager.retryDelay != connectionManager.baseRetryDelay;
            connectionManager.retryDelay = connectionManager.baseRetryDelay;
            // The server answered, so a later outage is counted from the start: attempts on this
            // server, the servers tried, and whether -100 was reported.
            client.serverAttempts = 0;
            ServerList.triedIps.clear();
            connectionManager.serversExhausted = false;
            EventManager.notifyConnected(client, reconnected);
            requestChatRequests(client);
            if (callback != null) {
                User user = new User(client.userId);
                user.setName(request.optString("displayName"));
                new UserRegistrationListener(callback, user).onSuccess();
            }
        } catch (JSONException e) {
            Logger.getLogger(LoginResponseHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    /**
     * Asks for the chat requests waiting for this user; ChatRequestsHandler announces them.
     */
    private static void requestChatRequests(MilatroClient client) {
        int requestId;
        synchronized (RequestRegistry.counterLock) {
            requestId = ++RequestRegistry.requestIdSeed;
        }
        RequestRegistry.callbackListeners.put(requestId, new ChatRequestsHandler(client));
        JsonRequest request = new JsonRequest(SignalType.CHAT_REQUESTS);
        request.put("requestId", requestId);
        RequestSender sender = client.requestSender;
        if (sender != null) {
            sender.send(request);
        }
    }
}
