/*
 * Reports the outcome of an unpublish-video request to the StatusListener stored under the reply's
 * requestId. Result code 0 means success, and any other code becomes an error carrying that code.
 * The work runs on the client's worker executor.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * VideoUnpublishHandler - handles unpublish video response.
 */
public final class VideoUnpublishHandler extends RequestHandler {
    public static void handleUnpublishVideoResponse(JsonRequest request) {
        request.parse();
        try {
            int r = request.getInt("r");
            int requestId = request.getInt("requestId");
            com.milatro.listener.StatusListener statusListener =
                    RequestRegistry.statusListeners.get(requestId);
            if (r == 0) {
                if (statusListener != null) {
                    statusListener.onSuccess();
                }
            } else {
                if (statusListener != null) {
                    // Default text, replaced by the server's message when the decoded body carries
                    // one. For example, r = 5 with no message gives code 5 and this text.
                    String message = "Failed to unpublish the video track";
                    if (request.json != null) {
                        message = request.json.optString("message", message);
                    }
                    statusListener.onError(new MilatroError(r, message));
                }
            }
        } catch (org.json.JSONException e) {
            Logger.getLogger(VideoUnpublishHandler.class.getName())
                    .log(Level.SEVERE, null, e);
        }
    }

    @Override
    public final void handle(JsonRequest request, MilatroClient client) {
        client.getWorkerExecutor().execute(() -> VideoUnpublishHandler.handleUnpublishVideoResponse(request));
    }
}
