package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.common.event.EventManager;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routes incoming custom messages. A capture request for a known call triggers a local snapshot;
 * every other message goes to the event manager.
 */
public final class CaptureRequestHandler extends RequestHandler {

    @Override
    public final void handle(final JsonRequest jsonRequest, final MilatroClient client) {
        client.getWorkerExecutor().execute(() -> handleCaptureRequest(jsonRequest, client));
    }

    public static void handleCaptureRequest(JsonRequest jsonRequest, MilatroClient client) {
        jsonRequest.parse();
        try {
            String fromUser = jsonRequest.getString("fromUser");
            JSONObject message = (JSONObject) jsonRequest.get("message");

            if (message == null) {
                return;
            }

            String type = message.optString("type");
            // Messages with no type or another type are passed on unchanged.
            if (StringUtils.isEmpty(type) || !type.equals("capture-request")) {
                EventManager.notifyCustomMessage(client, fromUser, message);
                return;
            }

            String callId = message.optString("call_id");
            String requestId = message.optString("requestId");

            // A request is dropped silently when the call id is empty, the call is unknown, it is
            // not a video call, or it has no local track.
            if (StringUtils.isEmpty(callId)) return;

            MilatroCall2 call = client.activeCalls.get(callId);
            if (call == null) return;

            if (!call.videoCall) return;

            if (call.localVideoTrack != null) {
                // The result goes back to the sender with their requestId.
                CaptureResultCallback callback = new CaptureResultCallback(call, requestId, fromUser);
                call.localVideoTrack.snapshotLocal(callback);
            }
        } catch (JSONException e) {
            Logger.getLogger(CaptureRequestHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }
}
