package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

/**
 * Handles the reply to ROOM_PUBLISH: the callback that MilatroRoom.publish registered under the
 * request id gets the server's track id, or an error with the server's code and message.
 */
public final class RoomPublishHandler extends RequestHandler {

    @Override
    public final void handle(JsonRequest request, MilatroClient client) {
        client.getWorkerExecutor().execute(() -> handlePublishResponse(request));
    }

    public static void handlePublishResponse(JsonRequest request) {
        request.parse();
        try {
            int r = request.getInt("r");
            int requestId = request.getInt("requestId");
            CallbackListener callback = RequestRegistry.callbackListeners.remove(requestId);
            if (callback == null) {
                return;
            }
            if (r == 0) {
                callback.onSuccess(request.getString("serverTrackId"));
            } else {
                callback.onError(new MilatroError(r, request.optString("message", "Failed to publish the track")));
            }
        } catch (JSONException e) {
            Logger.getLogger(RoomPublishHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }
}
